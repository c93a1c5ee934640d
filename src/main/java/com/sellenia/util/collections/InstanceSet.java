package com.sellenia.util.collections;

import java.io.PrintStream;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Set whose elements are compared by identity (==), not by equals.
 * Not synchronized.
 */
public class InstanceSet {

    private IdentityHashMap map = new IdentityHashMap();

    public InstanceSet() {
    }

    /**
     * Adds the object; returns true if it was not yet in the set.
     */
    public boolean add(Object o) {
        return map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public void clear() {
        map.clear();
    }

    /**
     * Prints the elements, one per line (for debugging).
     */
    public void print(PrintStream out) {
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
            out.println("\t" + iter.next());
        }
    }
}
