package com.sellenia.util.filter;

/**
 * Filter comparing objects with a value by an operator identified by a
 * predicate type code (see PredicateTypes).
 */
public interface PredicateFilter extends Filter {

    /**
     * Returns the operator code, an index to PredicateTypes.predicateStrings.
     */
    byte getPredicateType();

    /**
     * Returns the value the objects are compared with.
     */
    Object getValue();
}
