/*
 * Tests one term against a PredicateFilter: evaluate fetches every value the TermMap holds for the
 * term and is true if the filter accepts any of them.
 */
package com.sellenia.term.statement;

import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.util.filter.PredicateFilter;
import com.sellenia.util.filter.PredicateTypes;

public class TermPredicate implements TermStatement {

    private Term term;
    private PredicateFilter filter;

    public TermPredicate(Term term, PredicateFilter filter) {
        this.term = term;
        this.filter = filter;
    }

    public boolean evaluate(TermMap termMap) {
        // If getAll returns an empty array because the term is absent, the loop is skipped and the
        // predicate is false.
        Object[] candidates = termMap.getAll(term);
        for (int i = 0; i < candidates.length; i++) {
            if (filter.accept(candidates[i])) {
                return true;
            }
        }
        return false;
    };

    public Term getTerm() {
        return term;
    }

    public PredicateFilter getFilter() {
        return filter;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        buf.append(term);
        // The filter's predicate type number indexes PredicateTypes.predicateStrings to pick the
        // operator text placed between term and value.
        buf.append(PredicateTypes.predicateStrings[filter.getPredicateType()]);
        buf.append(filter.getValue());
        buf.append(")");
        return buf.toString();
    }
}
