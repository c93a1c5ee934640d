/*
 * Helpers for challenge-response checksums: a random hex key, a hex hash of the key, the password
 * and an optional mandate string joined in that order, hex-to-bytes conversion, and reading the
 * configured password. A shared MD5 digest is created once at class load and is the default for
 * the three-string overload. doHash locks whichever digest it is given, so concurrent callers of a
 * shared digest do not interleave their input.
 */
package com.sellenia.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.avalon.framework.configuration.Configuration;

public class SecurityUtil {
    /**
     * SecureRandom sits behind the Random type, so keys come from a cryptographically strong
     * generator.
     */
    private static Random random = new SecureRandom();
    /**
     * Stays null when MD5 cannot be obtained, because the static block only prints the exception.
     */
    public static MessageDigest md5 = null;
    private static int concurrentCalls = 0;

    static {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String createRandomKey() {
        // Hex without leading zeros, so 255 gives "ff"; a negative value gives all 16 hex digits
        // of its two's complement form.
        return Long.toHexString(random.nextLong());
    }

    public static String createCheckSum(String randomKey, String password, String mandate) {
        return createCheckSum(randomKey,password,mandate,md5);
    }
    
    public static String createCheckSum(String randomKey, String password, String mandate,
            String hashAlgorithm)
    {
        try {
            // A fresh digest for each call, so no lock is shared with other callers; any failure,
            // including an unknown algorithm name, is printed and null is returned.
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            StringBuffer buffer = new StringBuffer();
            buffer.append(randomKey);
            buffer.append(password);
            if (mandate != null) {
                buffer.append(mandate);
            }
            return doHash(buffer.toString(),md);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String createCheckSum(String randomKey, String password, String mandate,
            MessageDigest md)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(randomKey);
        buffer.append(password);
        if (mandate != null) {
            buffer.append(mandate);
        }
        return doHash(buffer.toString(),md);
    }
    
    public static String doHash(String original, MessageDigest md) {
        byte[] hashedBytes;
        // MessageDigest keeps internal state, so the lock stops threads sharing the static md5
        // from mixing their input; digest also resets it for the next use.
        synchronized(md) {
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that setting.
            hashedBytes = md.digest(original.getBytes());
        }
        StringBuffer hashed = new StringBuffer();
        // Each byte becomes two lowercase hex digits, high nibble first, and the 0x0F masks stop
        // negative bytes from sign-extending; byte -1 gives "ff", so an MD5 result is 32
        // characters.
        for (int i = 0; i < hashedBytes.length; i++) {
            hashed.append(Integer
                    .toHexString((hashedBytes[i] >> 4) & 0x0F)
                    + Integer.toHexString(hashedBytes[i] & 0x0F));
        }
        return hashed.toString();
    }

    public static byte[] getCheckSumBytes(String hexString) {
        try {
            // An odd-length string drops its last character; a non-hex pair or a null string
            // throws, and the method then returns null.
            byte[] bytes = new byte[hexString.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2,
                        i * 2 + 2), 16);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPassword(Configuration configuration) {
        Configuration authentication = configuration.getChild("authentication");
        // Reads the password element under authentication and returns an empty string when it has
        // no value.
        return authentication.getChild("password").getValue("");
    }
}
