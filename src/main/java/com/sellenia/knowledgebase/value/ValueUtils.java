/*
 * Static comparisons between OrderedValues where null stands for an unbounded side. All four tests
 * return true when the first argument is null, and false when only the second argument is null.
 * Which null case applies therefore depends on the argument order.
 */
package com.sellenia.knowledgebase.value;

public class ValueUtils {

    public static boolean less(OrderedValue value1, OrderedValue value2) {
        if (value1 == null) {
            return true;
        }
        else if (value2 == null) {
            return false;
        }
        else {
            // Both arguments are non-null here, so the decision falls to the value's own
            // compareTo.
            return value1.compareTo(value2) < 0;
        }
    }

    public static boolean greater(OrderedValue value1, OrderedValue value2) {
        if (value1 == null) {
            return true;
        }
        else if (value2 == null) {
            return false;
        }
        else {
            return value1.compareTo(value2) > 0;
        }
    }

    public static boolean lessOrEqual(OrderedValue value1, OrderedValue value2) {
        if (value1 == null) {
            return true;
        }
        else if (value2 == null) {
            return false;
        }
        else {
            return value1.compareTo(value2) <= 0;
        }
    }

    public static boolean greaterOrEqual(OrderedValue value1, OrderedValue value2) {
        if (value1 == null) {
            return true;
        }
        else if (value2 == null) {
            return false;
        }
        else {
            return value1.compareTo(value2) >= 0;
        }
    }
    
    public static OrderedValue min(OrderedValue value1, OrderedValue value2) {
        // A null in either argument always makes the result null. For example, less(null, x) is
        // true, so null is returned, and less(x, null) is false, so the second argument, null, is
        // returned.
        return less(value1, value2) ? value1 : value2;
    }
    
    public static OrderedValue max(OrderedValue value1, OrderedValue value2) {
        // Like min, this returns null whenever either argument is null.
        return greater(value1, value2) ? value1 : value2;
    }

}
