/*
 * Value pair usable as a map or set key: equality and hash compare elements by equals, with null
 * equal to null.
 */
package com.sellenia.util.collections;

/**
 * Immutable pair of objects, equal to another pair with equal elements.
 */
public class ObjectPair {

    private Object first;

    private Object second;

    public ObjectPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ObjectPair)) {
            return false;
        }
        ObjectPair other = (ObjectPair) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    public int hashCode() {
        // Hash is 31 times the first element's hash plus the second's, with null as 0, so swapped
        // pairs usually hash differently.
        return 31 * (first == null ? 0 : first.hashCode())
                + (second == null ? 0 : second.hashCode());
    }
}
