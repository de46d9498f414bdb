/*
 * Splits tagged text into a queue of element strings and hands them out one at a time, along with
 * the character position where the next element begins. It also holds static helpers that turn a
 * string into AES-encrypted Base64 text and back, using a key derived from a passphrase. The
 * constructor fills the pending queue and the list of start positions in one scan. next() then
 * walks both in step, so getOffset() only has a meaning after a call to next().
 */
package com.dranotec.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataReader
{
    /**
     * Element texts in document order; next() removes them from the head.
     */
    private Queue pending;
    /**
     * Count of elements taken so far, used as the index into offsets.
     */
    private int index = 0;
    private int offset = 0;
    /**
     * Start position of each opening tag found, plus a final entry equal to the text length, so
     * offsets.get(index) is still in range after the last next().
     */
    private List offsets;

    public DataReader(String path) {
        this.pending = new LinkedList();

        this.offsets = new ArrayList();

        // Queues the full text of every opening tag up to its matching close, and remembers where each one starts
        int depth = 0;
        int idx = 0;
        while (idx < path.length() - 1) {

            char c;
            // A '<' not followed by '/' starts an element. Nested opening tags are reached later
            // by this same outer loop, so each of them is queued as well, with its own text.
            if ((c = path.charAt(idx)) == '<' && path.charAt(idx + 1) != '/')
            {
                this.offsets.add(Integer.valueOf(idx));


                depth++;

                int start = idx;
                int finish = -1;
                for (int i = idx + 1; i < path.length(); i++)
                {
                    char cc;

                    if ((cc = path.charAt(i)) == '<' && i + 1 < path.length() && path.charAt(i + 1) != '/') {
                        depth++;
                    }
                    if (cc == '<' && i + 1 < path.length() && path.charAt(i + 1) == '/') {
                        depth--;
                    }

                    // depth falls back to zero at the closing tag that matches the one at idx; the
                    // scan then runs on to that tag's '>' so the substring includes it.
                    if (depth == 0) {
                        while (i < path.length() && path.charAt(i) != '>') i++;
                        if (i < path.length()) finish = i + 1;
                        break;
                    }
                }

                // With no matching close, or a close with no '>', an error event is posted and
                // nothing is queued for this tag, though its start offset stays recorded.
                if (finish == -1)
                {
                    Exception e; (e = new Exception()).printStackTrace();
                    Event.postWithData(null, EventType.ERROR, "data_read_fail", ErrorInfo.forKey("data_read_fail"));
                }
                else
                {
                    // For "<a><b></b></a><c></c>" the queue holds "<a><b></b></a>", "<b></b>" and
                    // "<c></c>", and offsets holds 0, 3, 14 and 21.
                    String cargo = path.substring(start, finish);
                    this.pending.add(cargo);
                }
            }

            idx++;
        }

        this.offsets.add(Integer.valueOf(path.length()));
    }

    public final String next() {
        // Returns an empty string on an empty queue, leaving index and offset unchanged. Otherwise
        // offset becomes the start of the following element: 3, then 14, then 21 in the example
        // above.
        String returnVal = ""; DataReader dataReader3;
        if (((dataReader3 = this).pending.size() == 0) ? false : true) {
            returnVal = (String)dataReader3.pending.remove();
            dataReader3.index++;
            dataReader3.offset = ((Integer)dataReader3.offsets.get(dataReader3.index)).intValue();
        }
        return returnVal;
    }

    public boolean hasMore() {
        return (this.pending.size() == 0) ? false : true;
    }

    private int getIndex() {
        return this.index;
    }

    public final int getOffset() {
        return this.offset;
    }

    /**
     * Builds an empty reader: hasMore() is false and next() returns an empty string without
     * touching offsets.
     */
    public DataReader() { this.pending = new LinkedList(); }

    public static String encrypt(String message, String EncryptionKey) {
        SecretKeySpec secretKey;
        try {
            byte[] key = EncryptionKey.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            // SHA-1 yields 20 bytes; the first 16 form a 128-bit AES key, so encrypt and decrypt
            // derive the same key from the same passphrase.
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Mode 1 is Cipher.ENCRYPT_MODE. The result is Base64 text from the engine's helper,
            // and any failure here or in key setup returns null.
            Cipher cipher;
            (cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")).init(1, secretKey);
            byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));


            return Engine.engineFiles.encodeBase64(encrypted);
        }
        catch (Exception e) {
            e.printStackTrace();
        }return null;
    }

    public static String decrypt(String encString, String EncryptionKey)
    {
        SecretKeySpec secretKey;
        try {
            byte[] key = EncryptionKey.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Mode 2 is Cipher.DECRYPT_MODE, undoing encrypt(). Base64, padding or charset
            // failures all end in null.
            Cipher cipher;
            (cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")).init(2, secretKey);
            return new String(cipher.doFinal(Engine.engineFiles.decodeBase64(encString)), "UTF-8");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits, or an empty string if MD5 is missing or
     * hashing fails. The bytes come from the platform default charset.
     */
    private static String md5Hex(String message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        try {
            byte[] array = md.digest(message.getBytes());
            String hash;
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0f prints 31
            // digits and gets one '0' prepended.
            for (hash = (new BigInteger(1, array)).toString(16); hash.length() < 32; hash = "0" + hash);

            return hash;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
