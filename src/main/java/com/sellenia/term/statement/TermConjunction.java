/*
 * Holds predicates joined by a logical and: evaluate tests them in order against one TermMap and
 * stops at the first that fails.
 */
package com.sellenia.term.statement;

import com.sellenia.term.TermMap;

/**
 * A representation of a logical conjunction "and".
 */
public class TermConjunction implements TermStatement {

    /**
     * A shared empty array stands in for null, so evaluate and toString can loop without null
     * checks.
     */
    private static final TermPredicate[] NO_PREDICATES = new TermPredicate[0];

    private TermPredicate[] predicates;

    public TermConjunction() {
        this.predicates = NO_PREDICATES;
    }

    public TermConjunction(TermPredicate[] predicates) {
        this.predicates = predicates != null ? predicates : NO_PREDICATES;
    }

    public TermPredicate[] getPredicates() {
        return predicates;
    }

    /**
     * An empty conjunction is true. For predicates A, B, C where B is false, the result is false
     * and C is never evaluated.
     */
    public boolean evaluate(TermMap termMap) {
        for (int i = 0; i < predicates.length; i++) {
            if (!predicates[i].evaluate(termMap)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins each predicate's own text with & inside one pair of parentheses, giving for example
     * ((a)&(b)).
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        for (int i = 0; i < predicates.length; i++) {
            if (i > 0) {
                buf.append('&');
            }
            buf.append(predicates[i].toString());
        }
        buf.append(")");
        return buf.toString();
    }
}
