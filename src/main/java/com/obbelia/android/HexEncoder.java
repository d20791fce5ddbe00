package com.obbelia.android;

import java.nio.charset.StandardCharsets;

/**
 * Lower-case hex of text (as UTF-8) or of raw bytes.
 */
public class HexEncoder {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
