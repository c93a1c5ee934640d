package com.sellenia.util;

/**
 * Number conversion helpers.
 */
public final class NumberUtil {

    /**
     * Returns the byte as an unsigned value 0..255.
     */
    public static int toUnsignedInt(byte b) {
        return b & 0xFF;
    }
}
