package com.cymevia.general.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class EncoderUtils {

    /**
     * The SHA-1 digest of the text as lower-case hex, or null when it can't be made.
     */
    public static String SHA1(String text) {
        try {
            // UTF-8 is fixed, so the same text gives the same digest whatever the device's default
            // charset.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and formats a negative byte as its unsigned value, so
                // the result is always 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            KPLogger.e("EncoderUtils", "SHA1 failed: " + e.getMessage());
            return null;
        }
    }
}
