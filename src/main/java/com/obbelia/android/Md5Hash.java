/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and shows it as 32
 * lowercase hex digits. md5 produces the digest as a number, and toHexString formats and pads it.
 */
package com.obbelia.android;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hash {

    public static String toHexString(String string) {
        String res = md5(string).toString(16);
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0f prints 31
        // digits and gets one "0" put in front.
        while (res.length() < 32)
            res = "0" + res;
        return res;
    }

    public static BigInteger md5(String string) {
        byte[] hash, bytes;
        try {
            bytes = string.getBytes();
            MessageDigest messageDigest = java.security.MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            hash = messageDigest.digest();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // Sign 1 reads the 16 bytes as a non-negative magnitude, so the hex never has a minus
        // sign.
        return new BigInteger(1, hash);
    }
}
