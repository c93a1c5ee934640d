/*
 * Pairs a predicates byte array with an EncodedTuple; the getters return the stored references,
 * and the no-argument constructor leaves both null.
 */
package com.sellenia.encoded;

// vim:sw=4:sts=4

public class EncodedTermConjunction {
    private byte[] predicates;
    private EncodedTuple tuple;

    public EncodedTermConjunction() {
    }

    public EncodedTermConjunction(byte[] predicates, EncodedTuple tuple) {
        this.predicates = predicates;
        this.tuple = tuple;
    }

    public byte[] getPredicates() {
        return predicates;
    }

    public EncodedTuple getTuple() {
        return tuple;
    }
}
