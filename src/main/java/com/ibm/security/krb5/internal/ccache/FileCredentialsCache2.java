package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.util.SecurityPropertyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileCredentialsCache2 extends CredentialsCache { 
	
    private CCacheOutputStream out;
    private List<ConfigEntry> configEntries;

	public FileCredentialsCache2(PrincipalName principal, InputStream value) throws IOException, KrbException {
		out = null;
		configEntries = new ArrayList<ConfigEntry>();
		if (value != null) {
			try (CCacheInputStream in = new CCacheInputStream(value)) {
				primaryPrincipal = principal;
				readFrom(in);
			}
        } else {
            I18NException.throwIllegalArgumentException(FileCredentialsCache2.strings[30]);
        }
	}

	public FileCredentialsCache2(PrincipalName principal, OutputStream value) {
        out = null;
        configEntries = new ArrayList<ConfigEntry>();
		if (value != null) {
			out = new CCacheOutputStream(value);
        } else {
            I18NException.throwIllegalArgumentException(FileCredentialsCache2.strings[26]);
        }
        if (principal != null) {
			primaryPrincipal = principal;
        } else {
            I18NException.throwIllegalArgumentException(FileCredentialsCache2.strings[27]);
        }
	}

	public FileCredentialsCache2(PrincipalName principal, InputStream ccacheStream, OutputStream outputStream) throws IOException, KrbException {
        this(principal, ccacheStream);
        if (outputStream != null) {
			out = new CCacheOutputStream(outputStream);
        } else {
            I18NException.throwIllegalArgumentException(FileCredentialsCache2.strings[0]);
        }
	}

	@Override
	public void addCredential(CredentialsEntry value) {
		if (value != null) {
			if (credentials.isEmpty()) {
                credentials.addElement(value);
            } else {
                boolean foundMatch = false;
                for (int i = 0; i < credentials.size(); ++i) {
                    final CredentialsEntry existing = credentials.elementAt(i);
                    if (namesEqual(value.service.getNameStrings(), existing.service.getNameStrings()) && value.service.getRealmString().equalsIgnoreCase(existing.service.getRealmString())) {
                        foundMatch = true;
                        // a newer or equally recent entry replaces the existing one
                        if (value.endTime.getTime() >= existing.endTime.getTime()) {
                            if (Krb5Debug.on(3)) {
                                new Krb5Debug(FileCredentialsCache2.strings[35] + Thread.currentThread().getName() + FileCredentialsCache2.strings[33]).out(3, FileCredentialsCache2.strings[37]);
                            }
                            credentials.removeElementAt(i);
                            credentials.addElement(value);
                        }
                    }
                }
                if (!foundMatch) {
                    if (Krb5Debug.on(3)) {
                        new Krb5Debug(FileCredentialsCache2.strings[36] + Thread.currentThread().getName() + FileCredentialsCache2.strings[31]).out(3, FileCredentialsCache2.strings[34]);
                    }
                    credentials.addElement(value);
                }
            }
        } else {
            I18NException.throwIllegalArgumentException(FileCredentialsCache2.strings[32]);
        }
	}

	@Override
	public PrincipalName getPrimaryPrincipal() {
		return primaryPrincipal;
	}

	@Override
	public synchronized void save() throws IOException, KrbException {
        if (out != null) {
            out.writeHeader(primaryPrincipal);
            CredentialsEntry[] entries = null;
            if ((entries = getCredentials()) != null) {
                int i = 0;
                do {
                    out.writeCredential(entries[i]);
                    i++;
                } while (i < entries.length);
            }
            List<ConfigEntry> configEntries = getEntries();
            for (ConfigEntry configEntry : configEntries) {
                out.writeConfigEntry(primaryPrincipal, configEntry);
             }
        } else {
            I18NException.throwIOException(FileCredentialsCache2.strings[28]);
        }
	}

    boolean namesEqual(final String[] names1, final String[] names2) {
        if (names1.length != names2.length) {
            return false;
        }
        for (int i = 0; i < names1.length; ++i) {
            if (!names1[i].equalsIgnoreCase(names2[i])) {
                return false;
            }
        }
        return true;
    }

	@Override
	public CredentialsEntry[] getCredentials() {
		if (credentials.isEmpty()) {
            return null;
        }
		CredentialsEntry[] entries = new CredentialsEntry[credentials.size()];
		for (int i = 0; i < credentials.size(); i++) {
			entries[i] = credentials.elementAt(i);
		}
		return entries;
	}

    @Override
    public CredentialsEntry acquireCredential(final LoginOptions options, final PrincipalName principal) {
        if (options == null) {
            return getCredentialFor(principal);
        }
        final CredentialsEntry[] entries = getCredentials();
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length; ++i) {
            if (principal.match(entries[i].service) && entries[i].flags.match(options)) {
                return entries[i];
            }
        }
        return null;
    }
	
	@Override
	public void addEntry(ConfigEntry entry) {
		configEntries.add(entry);
	}
	
    @Override
    public List<ConfigEntry> getEntries() {
		return Collections.unmodifiableList(configEntries);
	}

	@Override
	public CredentialsEntry getCredentialFor(PrincipalName pname) {
		CredentialsEntry[] entries = getCredentials();
		if (entries == null) {
			return null;
		}

		for (int i = 0; i < entries.length; i++) {
			if (pname.match(entries[i].service)) {
				return entries[i];
			}
		}
		return null;
	}

	@Override
	public Credentials getKrbCredentials() {
		try {
			CredentialsEntry credentialsEntry = getNextCredential();
			if (credentialsEntry == null) {
				return null;
			}
			Credentials credentials = credentialsEntry.toCredentials();
			boolean useTGTKerberos = false;
			ConfigEntry configEntry = findEntry(FileCredentialsCache2.strings[22]);
			if (configEntry != null) {
				String tgt = SecurityPropertyUtil.getSecurityProperty(FileCredentialsCache2.strings[19]);
				if (tgt == null) {
	                tgt = FileCredentialsCache2.strings[15];
	            }
				int choice = -1;
	            switch (tgt.hashCode()) {
	                case 440640621: {
	                    if (tgt.equals(FileCredentialsCache2.strings[23])) {
	                        choice = 0;
	                    }
	                    break;
	                }
	                case -222747717: {
	                    if (tgt.equals(FileCredentialsCache2.strings[3])) {
	                        choice = 2;
	                    }
	                    break;
	                }
	                case -1438305945: {
	                    if (tgt.equals(FileCredentialsCache2.strings[18])) {
	                        choice = 1;
	                    }
	                    break;
	                }
	            }
				switch (choice) {
				case 0: {
					if (Krb5Debug.on(3)) {
						new Krb5Debug(FileCredentialsCache2.strings[20] + Thread.currentThread().getName() + FileCredentialsCache2.strings[13]).out(3, FileCredentialsCache2.strings[6]);
					}
					return credentials;
				}
				case 1: {
					break;
				}
				case 2: {
					useTGTKerberos = true;
					break;
				}
	                default:
	                    throw new RuntimeException(FileCredentialsCache2.strings[24]);
				}
				try {
					PrincipalName proxyClientPName = new PrincipalName(new String(configEntry.getData(), StandardCharsets.UTF_8));
					if (!credentials.getClient().equals(proxyClientPName)) {
						if (Krb5Debug.on(3)) {
							new Krb5Debug(FileCredentialsCache2.strings[16] + Thread.currentThread().getName() + FileCredentialsCache2.strings[7]).out(3, FileCredentialsCache2.strings[2]);
						}
						return useTGTKerberos ? null : credentials;
					} else {
						CredentialsEntry proxyEntry = null;
						PrincipalName primaryPrincipal = getPrimaryPrincipal();
						CredentialsEntry[] allEntries = getCredentials();
						for (CredentialsEntry entry : allEntries) {
							if (entry.getClientPrincipal().equals(primaryPrincipal) && entry.getServicePrincipal().equals(proxyClientPName)) {
								proxyEntry = entry;
								break;
							}
						}
						if (proxyEntry == null) {
							if (Krb5Debug.on(3)) {
								new Krb5Debug(FileCredentialsCache2.strings[5] + Thread.currentThread().getName() + FileCredentialsCache2.strings[8]).out(3, FileCredentialsCache2.strings[17]);
							}
							return useTGTKerberos ? null : credentials;
						}
						if (Krb5Debug.on(3)) {
							new Krb5Debug(FileCredentialsCache2.strings[25] + Thread.currentThread().getName() + FileCredentialsCache2.strings[4]).out(3, FileCredentialsCache2.strings[10]);
						}
						Credentials credVal = proxyEntry.toCredentials();
						return credentials.setProxy(credVal);
					}
				} catch (KrbException caught) {
					if (Krb5Debug.on(3)) {
						new Krb5Debug(FileCredentialsCache2.strings[14] + Thread.currentThread().getName() + FileCredentialsCache2.strings[9]).out(3, FileCredentialsCache2.strings[11]);
					}
					return useTGTKerberos ? null : credentials;
				}
			}
			if (Krb5Debug.on(3)) {
				new Krb5Debug(FileCredentialsCache2.strings[21] + Thread.currentThread().getName() + FileCredentialsCache2.strings[1]).out(3, FileCredentialsCache2.strings[12]);
			}
			return credentials;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public CredentialsEntry getNextCredential() {
		CredentialsEntry[] entries = getCredentials();
		if (entries == null) {
			return null;
		}
		for (int i = entries.length - 1; i >= 0; i--) {
			if (entries[i].service.toString().startsWith(FileCredentialsCache2.strings[29])) {
				return entries[i];
			}
		}
		return null;
	}

	@Override
	public void refresh() {
		credentials.removeAllElements();
		primaryPrincipal = null;
		out = null;
	}

	// Rethrows checked exceptions unchanged without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    private static final String[] strings;
    
    static {
        String[] table = new String[38];
        String[] target = table;
        int index = 0;
        String s = "";
        int state = -1;

        decoding: while (true) {
            final int current = state;
            final char[] array = s.toCharArray();
            // each character is XORed with a repeating five-value key
            for (int j = 0; j < array.length; j++) {
                switch (j % 5) {
                    case 0: {
                        array[j] = (char) (array[j] ^ '|');
                        break;
                    }
                    case 1: {
                        array[j] = (char) (array[j] ^ '\u0017');
                        break;
                    }
                    case 2: {
                        array[j] = (char) (array[j] ^ '(');
                        break;
                    }
                    case 3: {
                        array[j] = (char) (array[j] ^ '\u000f');
                        break;
                    }
                    default: {
                        array[j] = (char) (array[j] ^ '$');
                        break;
                    }
                }
            }
            switch (current) {
                default: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 1;
                    s = "";
                    state = 0;
                    continue;
                }
                case 0: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 2;
                    s = "";
                    state = 1;
                    continue;
                }
                case 1: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 3;
                    s = "";
                    state = 2;
                    continue;
                }
                case 2: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 4;
                    s = "";
                    state = 3;
                    continue;
                }
                case 3: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 5;
                    s = "";
                    state = 4;
                    continue;
                }
                case 4: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 6;
                    s = "";
                    state = 5;
                    continue;
                }
                case 5: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 7;
                    s = "";
                    state = 6;
                    continue;
                }
                case 6: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 8;
                    s = "";
                    state = 7;
                    continue;
                }
                case 7: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 9;
                    s = "";
                    state = 8;
                    continue;
                }
                case 8: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 10;
                    s = "";
                    state = 9;
                    continue;
                }
                case 9: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 11;
                    s = "";
                    state = 10;
                    continue;
                }
                case 10: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 12;
                    s = "";
                    state = 11;
                    continue;
                }
                case 11: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 13;
                    s = "";
                    state = 12;
                    continue;
                }
                case 12: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 14;
                    s = "";
                    state = 13;
                    continue;
                }
                case 13: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 15;
                    s = "";
                    state = 14;
                    continue;
                }
                case 14: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 16;
                    s = "";
                    state = 15;
                    continue;
                }
                case 15: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 17;
                    s = "";
                    state = 16;
                    continue;
                }
                case 16: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 18;
                    s = "";
                    state = 17;
                    continue;
                }
                case 17: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 19;
                    s = "";
                    state = 18;
                    continue;
                }
                case 18: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 20;
                    s = "";
                    state = 19;
                    continue;
                }
                case 19: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 21;
                    s = "";
                    state = 20;
                    continue;
                }
                case 20: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 22;
                    s = "";
                    state = 21;
                    continue;
                }
                case 21: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 23;
                    s = "";
                    state = 22;
                    continue;
                }
                case 22: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 24;
                    s = "";
                    state = 23;
                    continue;
                }
                case 23: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 25;
                    s = "";
                    state = 24;
                    continue;
                }
                case 24: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 26;
                    s = "";
                    state = 25;
                    continue;
                }
                case 25: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 27;
                    s = "";
                    state = 26;
                    continue;
                }
                case 26: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 28;
                    s = "";
                    state = 27;
                    continue;
                }
                case 27: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 29;
                    s = "";
                    state = 28;
                    continue;
                }
                case 28: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 30;
                    s = "";
                    state = 29;
                    continue;
                }
                case 29: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 31;
                    s = "";
                    state = 30;
                    continue;
                }
                case 30: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 32;
                    s = "";
                    state = 31;
                    continue;
                }
                case 31: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 33;
                    s = "";
                    state = 32;
                    continue;
                }
                case 32: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 34;
                    s = "";
                    state = 33;
                    continue;
                }
                case 33: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 35;
                    s = "";
                    state = 34;
                    continue;
                }
                case 34: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 36;
                    s = "";
                    state = 35;
                    continue;
                }
                case 35: {
                    target[index] = new String(array).intern();
                    target = table;
                    index = 37;
                    s = "";
                    state = 36;
                    continue;
                }
                case 36: {
                    target[index] = new String(array).intern();
                    break decoding;
                }
            }
        }
        strings = table;
    }
}
