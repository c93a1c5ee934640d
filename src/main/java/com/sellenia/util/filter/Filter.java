package com.sellenia.util.filter;

/**
 * Predicate on objects.
 */
public interface Filter {

    /**
     * Returns true if the object passes the filter.
     */
    boolean accept(Object o);
}
