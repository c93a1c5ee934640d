/*
 * Holds an array of EncodedTermConjunction values. The no-argument constructor uses one shared
 * empty array, so in that case getConjunctions returns an empty array rather than null.
 */
package com.sellenia.encoded;

// vim:sw=4:sts=4:

public class EncodedTermDisjunction {
    private static EncodedTermConjunction[] NO_CONJUNCTIONS =
        new EncodedTermConjunction[0];

    private EncodedTermConjunction[] conjunctions;

    public EncodedTermDisjunction() {
        this.conjunctions = NO_CONJUNCTIONS;
    }

    public EncodedTermDisjunction(EncodedTermConjunction[] conjunctions) {
        this.conjunctions = conjunctions;
    }

    public EncodedTermConjunction[] getConjunctions() {
        return conjunctions;
    }
}
