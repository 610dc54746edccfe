/*
 * Hashes the UTF-8 bytes of a text with MD5 and writes each digest byte as two hex digits.
 */
package com.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** Lower-case hex MD5 of the text; "" when it cannot be made. */
    public static String getMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The format %02x keeps leading zeros, so byte 0x0a gives "0a" and the 16-byte digest
            // always becomes 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
