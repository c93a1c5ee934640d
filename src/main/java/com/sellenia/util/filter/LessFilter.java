/*
 * Accepts o when o.compareTo(value) is negative; o must be Comparable, otherwise the cast throws
 * ClassCastException.
 */
package com.sellenia.util.filter;

/**
 * Accepts (Comparable) objects less than the value.
 */
public class LessFilter implements PredicateFilter {

    private Object value;

    public LessFilter(Object value) {
        this.value = value;
    }

    public boolean accept(Object o) {
        return ((Comparable) o).compareTo(value) < 0;
    }

    public byte getPredicateType() {
        return 3;
    }

    public Object getValue() {
        return value;
    }
}
