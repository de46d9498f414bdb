/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying ciphertext as
 * Base64 text through the engine's file helper.
 */
package com.dranotec.a.support;

import com.dranotec.core.Engine;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A utility class that encrypts or decrypts with AES128 algorithm.
 */
public final class AesCipher {
    public static String encrypt(String input, String key) {
        byte[] crypted;
        try {
            // The key string's UTF-8 bytes are hashed with SHA-1 and the 20-byte digest cut to 16
            // bytes, giving a 128-bit AES key. decrypt derives it the same way, so the same string
            // must be passed to both.
            SecretKeySpec skey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")),16), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            crypted = cipher.doFinal(input.getBytes("UTF-8"));
            return Engine.engineFiles.encodeBase64(crypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String input, String key) {
        byte[] crypted= null;
        try{
            SecretKeySpec skey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")),16), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skey);
            crypted = Engine.engineFiles.decodeBase64(input);
            return new String(cipher.doFinal(crypted), "UTF-8");
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
