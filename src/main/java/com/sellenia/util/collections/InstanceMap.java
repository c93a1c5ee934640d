package com.sellenia.util.collections;

import java.io.PrintStream;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map whose keys are compared by identity (==), not by equals.
 * Not synchronized.
 */
public class InstanceMap {

    private IdentityHashMap map = new IdentityHashMap();

    public InstanceMap() {
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    /**
     * Prints the entries, one per line (for debugging).
     */
    public void print(PrintStream out) {
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry) iter.next();
            out.println("\t" + e.getKey() + "\t" + e.getValue());
        }
    }
}
