/*
 * Tests value.equals(o); a null value accepts only null.
 */
package com.sellenia.util.filter;

/**
 * Accepts objects equal to the value.
 */
public class EqualsFilter implements PredicateFilter {

    private Object value;

    public EqualsFilter(Object value) {
        this.value = value;
    }

    public boolean accept(Object o) {
        return value == null ? o == null : value.equals(o);
    }

    public byte getPredicateType() {
        // Each filter returns its own constant code; this one is 1.
        return 1;
    }

    public Object getValue() {
        return value;
    }
}
