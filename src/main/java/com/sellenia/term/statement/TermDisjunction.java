/*
 * Holds conjunctions joined by a logical or, forming an or of ands over predicates; evaluate
 * returns true as soon as one conjunction holds for the TermMap.
 */
package com.sellenia.term.statement;

import com.sellenia.term.TermMap;

/**
 * A representation of a logical disjunction "or".
 */
public class TermDisjunction implements TermStatement {

    private static final TermConjunction[] NO_CONJUNCTIONS = new TermConjunction[0];

    private TermConjunction[] conjunctions;

    public TermDisjunction() {
        this.conjunctions = NO_CONJUNCTIONS;
    }

    public TermDisjunction(TermConjunction[] conjunctions) {
        this.conjunctions = conjunctions != null ? conjunctions : NO_CONJUNCTIONS;
    }

    /**
     * With no conjunctions the result is true, matching an empty conjunction; without this check
     * the loop would fall through to false.
     */
    public boolean evaluate(TermMap termMap) {
        if (conjunctions.length == 0) {
            return true;
        }
        for (int i = 0; i < conjunctions.length; i++) {
            if (conjunctions[i].evaluate(termMap)) {
                return true;
            }
        }
        return false;
    }

    public TermConjunction[] getConjunctions() {
        return conjunctions;
    }

    /**
     * Joins the conjunctions' parenthesised forms with | inside one outer pair of parentheses; an
     * empty disjunction prints ().
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        for (int i = 0; i < conjunctions.length; i++) {
            if (i > 0) {
                buf.append('|');
            }
            buf.append(conjunctions[i].toString());
        }
        buf.append(")");
        return buf.toString();
    }
}
