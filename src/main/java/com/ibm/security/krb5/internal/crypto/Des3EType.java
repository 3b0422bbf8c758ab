/*
 * Runs triple DES in CBC mode over a whole buffer in one call, and each call builds its own
 * Cipher, so calls share no state.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Raw triple DES in CBC mode without padding.
 */
public final class Des3EType {

    private Des3EType() {
    }

    /**
     * @param mode 1 to encrypt, 2 to decrypt
     */
    public static byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int mode) throws GeneralSecurityException {
        // With no padding, the data length must be a multiple of the 8-byte block, or doFinal
        // throws.
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"),
                new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
