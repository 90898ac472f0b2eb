/*
 * Hashes text or bytes with SHA-256 and renders the 32-byte result as 64 lower-case hex
 * characters. The String form encodes its text as UTF-8 first.
 */
package com.cyvarel.loginpaysdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    public static String digest(String text) {
        return digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-256 of the bytes as lower-case hex.
     */
    public static String digest(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as ff.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
