package com.sellenia.term;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of Terms, used as a filter.
 */
public class Terms {

    private Set terms;

    public Terms(Collection terms) {
        this.terms = new HashSet(terms);
    }

    public int size() {
        return terms.size();
    }

    public boolean contains(Term term) {
        return terms.contains(term);
    }
}
