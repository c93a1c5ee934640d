/*
 * Exact negation of the equality test, so a null value accepts every non-null object.
 */
package com.sellenia.util.filter;

/**
 * Accepts objects not equal to the value.
 */
public class NotEqualsFilter implements PredicateFilter {

    private Object value;

    public NotEqualsFilter(Object value) {
        this.value = value;
    }

    public boolean accept(Object o) {
        return !(value == null ? o == null : value.equals(o));
    }

    public byte getPredicateType() {
        return 2;
    }

    public Object getValue() {
        return value;
    }
}
