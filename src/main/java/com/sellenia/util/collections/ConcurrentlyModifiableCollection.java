package com.sellenia.util.collections;

import java.lang.reflect.Array;

import org.apache.commons.collections.Closure;

/**
 * Copy-on-write collection (e.g. of listeners). Iteration with
 * forEachElement works on a snapshot, so elements may be added and removed
 * meanwhile, also from within the closure or from other threads.
 * Duplicates are allowed.
 */
public class ConcurrentlyModifiableCollection {

    private static final Object[] EMPTY = new Object[0];

    private Object[] elements = EMPTY;

    public ConcurrentlyModifiableCollection() {
    }

    /**
     * Adds the element and returns the new number of elements.
     */
    public synchronized int add(Object o) {
        Object[] newElements = new Object[elements.length + 1];
        System.arraycopy(elements, 0, newElements, 0, elements.length);
        newElements[elements.length] = o;
        elements = newElements;
        return newElements.length;
    }

    /**
     * Removes one occurrence of the element, if present.
     */
    public synchronized void remove(Object o) {
        for (int i = 0; i < elements.length; i++) {
            if (o == null ? elements[i] == null : o.equals(elements[i])) {
                Object[] newElements = new Object[elements.length - 1];
                System.arraycopy(elements, 0, newElements, 0, i);
                System.arraycopy(elements, i + 1, newElements, i, newElements.length - i);
                elements = newElements;
                return;
            }
        }
    }

    /**
     * Empties the collection and returns its former elements, or
     * <code>null</code> if it was empty.
     */
    public synchronized Object[] removeAll() {
        if (elements.length == 0) {
            return null;
        }
        Object[] removed = elements;
        elements = EMPTY;
        return removed;
    }

    public synchronized boolean isEmpty() {
        return elements.length == 0;
    }

    public synchronized int size() {
        return elements.length;
    }

    /**
     * Copies the elements into the given array, or into a new array of the
     * same runtime type if it is too small (as Collection.toArray(Object[])).
     */
    public synchronized Object[] toArray(Object[] a) {
        if (a.length < elements.length) {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), elements.length);
        }
        System.arraycopy(elements, 0, a, 0, elements.length);
        if (a.length > elements.length) {
            a[elements.length] = null;
        }
        return a;
    }

    /**
     * Executes the closure for each element of the current snapshot.
     */
    public void forEachElement(Closure closure) {
        Object[] snapshot;
        synchronized (this) {
            snapshot = elements;
        }
        for (int i = 0; i < snapshot.length; i++) {
            closure.execute(snapshot[i]);
        }
    }
}
