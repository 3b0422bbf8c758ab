package com.ibm.security.krb5.internal.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

public class SecurityPropertyUtil
{

    /** Name of the property holding the list checked by isListed().
     */
    private static final String listProperty;

    /** Whether the list holds the entry checked when the class is loaded. */
    public final static boolean inList;

    @SuppressWarnings("removal")
    public static String getSecurityProperty (String name)
    {
        return AccessController.doPrivileged
            ((PrivilegedAction<String>)() ->lookupProperty(name));
    }

    /** Determines whether an element in the list
     *  is equal to the passed in string, ignoring case and surrounding whitespace.
     *
     * @param string, the substring to be tested to determine whether there was a string in
     * the list that matched exactly.
     */
    public static boolean isListed (String string)
    {
        // get the list property value.
        String list = getSecurityProperty (SecurityPropertyUtil.listProperty);

        if (list == null) {
            return false;
        }
        // break the list into token elements.
        String[] strings = list.split("");

        for (String s : strings)
        {
            if (s.trim().equalsIgnoreCase (string))
            {
                return true;
            }
        }
        return false;
    }


    /** Attempts to get the property value first from System.getProperty() and,
     *  if not found, from java.security.Security.getProperty().
     **/
    private static String lookupProperty (String name)
    {
        String value;
        // attempt to get the property from the system properties
        value = System.getProperties().getProperty(name);
        if (value == null)
            value = Security.getProperty(name);
        return value;
    }


    static {
        listProperty = xorToString("".toCharArray());
        inList = SecurityPropertyUtil.isListed(xorToString("".toCharArray()));
    }

    // Decodes the obfuscated string constants.
    private static String xorToString(char[] chars) {
        for (int i = 0, tmp; i < chars.length; i++) {
            tmp = i % 5;
            chars[i] ^= ((tmp == 0) ? 30 : ((tmp == 1) ? 115 : ((tmp == 2) ? 124 : ((tmp == 3) ? 120 : 42))));
        }

        return new String(chars).intern();
    }

}
