/*
 * Decodes and re-encodes a KRB_CRED message, using a message type declared here on top of Kerby's
 * KrbMessage. The fields stay as Kerby ASN.1 objects and no accessor reads them, so the class only
 * round-trips the encoding. Any IOException from Kerby is wrapped as Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;

import java.io.IOException;

import org.apache.kerby.asn1.Asn1FieldInfo;
import org.apache.kerby.asn1.EnumType;
import org.apache.kerby.asn1.ExplicitField;
import org.apache.kerby.asn1.type.Asn1Integer;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessage;
import org.apache.kerby.kerberos.kerb.type.base.KrbMessageType;
import org.apache.kerby.kerberos.kerb.type.ticket.Tickets;

/**
 * A KRB_CRED message, RFC 4120 section 5.8.1: forwarded credentials. Apache
 * Kerby has no type for it, so it is declared here with Kerby's ASN.1 types.
 */
public class KRBCred {

    private final Message krbCred = new Message();

    public KRBCred(byte[] encoding) throws Asn1Exception {
        try {
            krbCred.decode(encoding);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public byte[] asn1Encode() throws Asn1Exception {
        try {
            return krbCred.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0], msg-type [1],
     * tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData }
     */
    private static class Message extends KrbMessage {

        /**
         * Each field's context tag is its ordinal, so the order PVNO, MSG_TYPE, TICKETS, ENC_PART
         * has to match tags 0 to 3; reordering the constants would change the encoding.
         */
        private enum Field implements EnumType {
            PVNO,
            MSG_TYPE,
            TICKETS,
            ENC_PART;

            @Override
            public int getValue() {
                return ordinal();
            }

            @Override
            public String getName() {
                return name();
            }
        }

        Message() {
            // KRB_CRED supplies the application tag that KrbMessage wraps the sequence in, and
            // each ExplicitField gives its element a context tag; enc-part is carried as opaque
            // EncryptedData.
            super(KrbMessageType.KRB_CRED, new Asn1FieldInfo[] {
                    new ExplicitField(Field.PVNO, Asn1Integer.class),
                    new ExplicitField(Field.MSG_TYPE, Asn1Integer.class),
                    new ExplicitField(Field.TICKETS, Tickets.class),
                    new ExplicitField(Field.ENC_PART, EncryptedData.class)
            });
        }
    }
}
