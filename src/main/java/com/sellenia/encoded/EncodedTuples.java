/*
 * Wraps a single byte array; the no-argument constructor leaves it null.
 */
package com.sellenia.encoded;

// vim:sw=4:sts=4
public class EncodedTuples {
    private byte[] data;

    public EncodedTuples() {
    }

    public EncodedTuples(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
