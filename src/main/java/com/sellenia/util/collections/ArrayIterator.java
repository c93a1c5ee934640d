/*
 * Walks an array front to back with one cursor, reading from the array itself, so later writes to
 * the array show up in later next calls.
 */
package com.sellenia.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only iterator over the elements of an array, in order.
 */
public class ArrayIterator implements Iterator {

    private Object[] array;

    private int index = 0;

    public ArrayIterator(Object[] array) {
        this.array = array;
    }

    public boolean hasNext() {
        return index < array.length;
    }

    public Object next() {
        // A third call on a two-element array lands here and throws.
        if (index >= array.length) {
            throw new NoSuchElementException();
        }
        return array[index++];
    }

    public void remove() {
        throw new UnsupportedOperationException("ArrayIterator.remove not supported");
    }
}
