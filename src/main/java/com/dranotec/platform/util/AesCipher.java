/*
 * Encrypts and decrypts strings with AES under a key derived from a secret string, carrying the
 * ciphertext as Base64 text through the platform's codec. decrypt inverts encrypt only when it is
 * given the same secret.
 */
package com.dranotec.platform.util;

import com.dranotec.platform.Engine;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    public static String encrypt(String strToEncrypt, String secret) {
        try {
            byte[] key = secret.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // SHA-1 gives 20 bytes for a secret of any length, so cutting to 16 always leaves a
            // valid AES-128 key.
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only the first 128 bit

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // With PKCS5 padding, the 5-byte text "hello" fills one 16-byte block, which Base64
            // turns into 24 characters.
            return Engine.platform.encodeBase64(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        } catch (Exception e) {
            // Any failure, such as a null argument or damaged Base64 or ciphertext when
            // decrypting, prints the stack trace and yields null.
            e.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String strToDecrypt, String secret) {
        try {
            byte[] key = secret.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16); // use only the first 128 bit
            
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Engine.platform.decodeBase64(strToDecrypt)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
