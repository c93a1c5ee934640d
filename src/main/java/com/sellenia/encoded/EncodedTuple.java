/*
 * Pairs an array of Terms with a byte array. toString counts null terms as 0 and prints "null
 * data" when data is null. isEmpty is true when terms is null or has zero length, whatever data
 * holds.
 */
package com.sellenia.encoded;

import com.sellenia.term.Term;

// vim:sw=4:sts=4

public class EncodedTuple {

    private Term[] terms;
    private byte[] data;

    public EncodedTuple() {
    }

    public EncodedTuple(Term[] terms, byte[] data) {
        this.terms = terms;
        this.data = data;
    }

    public Term[] getTerms() {
        return terms;
    }

    public byte[] getData() {
        return data;
    }

    public String toString() {
        return "EncodedTuple: " + (terms != null ? terms.length : 0) + " terms and " +
            (data != null ? data.length + " bytes data" :
             "null data");
    }

    public boolean isEmpty() {
        return terms == null || terms.length == 0;
    }
}
