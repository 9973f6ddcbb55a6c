/*
 * Turns a string into the hex form of its SHA-1 digest.
 */
package com.obtatia.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and treats it as unsigned, so 0x0f gives "0f"
                // and -1 gives "ff"; 20 digest bytes make 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-1
            throw new IllegalStateException(e);
        }
    }
}
