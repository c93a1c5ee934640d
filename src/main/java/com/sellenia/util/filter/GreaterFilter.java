/*
 * Accepts o when o.compareTo(value) is positive; o must be Comparable, otherwise the cast throws
 * ClassCastException.
 */
package com.sellenia.util.filter;

/**
 * Accepts (Comparable) objects greater than the value.
 */
public class GreaterFilter implements PredicateFilter {

    private Object value;

    public GreaterFilter(Object value) {
        this.value = value;
    }

    public boolean accept(Object o) {
        return ((Comparable) o).compareTo(value) > 0;
    }

    public byte getPredicateType() {
        return 5;
    }

    public Object getValue() {
        return value;
    }
}
