package com.sellenia.util.filter;

/**
 * Operator symbols of the predicate type codes of PredicateFilter.
 */
public final class PredicateTypes {

    /**
     * Indexed by predicate type code: 1 equals, 2 not equals, 3 less,
     * 4 less or equal, 5 greater, 6 greater or equal, 7 regular expression.
     */
    public static final String[] predicateStrings = {
        "?", "=", "!=", "<", "<=", ">", ">=", "~"
    };
}
