/*
 * Maps Term keys to String values through an array of TermIndexEntry, looked up by binary search.
 * The array is sorted in place on the first lookup and the sorted flag records that. remove builds
 * a shorter copy without the found entry, so key order is kept. Through the Map interface, put,
 * putAll, keySet, values and containsValue throw UnsupportedOperationException. No method is
 * synchronized, and a lookup can reorder the array.
 */
package com.sellenia.term;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TermIndex implements Map {

    /**
     * Shared empty array, so a new index allocates nothing until entries are given.
     */
    private final static TermIndexEntry[] NO_ENTRIES = new TermIndexEntry[0];
    
    private TermIndexEntry[] entries = NO_ENTRIES;
    /**
     * Transient, so a deserialized index sorts again on its first lookup; only getIndex sets it.
     */
    private transient boolean sorted = false;

    public TermIndex() {
    }

    public TermIndex(TermIndexEntry[] entries) {
        // The caller's array is kept by reference, and the first lookup sorts it in place.
        this.entries = entries;
    }

    public TermIndex(Collection propColl) {
        // The collection must hold only TermIndexEntry objects, or toArray throws
        // ArrayStoreException.
        entries = (TermIndexEntry[]) propColl.toArray(new TermIndexEntry[propColl.size()]);

    }

    public TermIndexEntry[] getProperties() {
        // Returns the live array, which is in key order only after a lookup has sorted it.
        return entries;
    }

    public int size() {
        return entries.length;
    }

    public TermIndexEntry get(int index) {
        return entries[index];
    }

    public String get(Term key) {
        int index = getIndex(key);
        // Null comes back both for a missing key and for an entry whose value is null.
        return index >= 0 ? entries[index].getValue() : null;
    }
    
    public String remove(Term key) {
        int index = getIndex(key);
        if (index < 0)
            return null;
        String value = entries[index].getValue();
        // Copying every entry except the found one keeps the rest in key order, so the sorted flag
        // stays valid.
        TermIndexEntry[] newProps = new TermIndexEntry[entries.length - 1];
        for (int i = 0, j = 0; j < entries.length; j++) {
            if (j != index) {
                newProps[i++] = entries[j];
            }
        }
        entries = newProps;
        return value;
    }
        
    // NOT_SYNCHRONIZED
    public int getIndex(Term key) {
        if (!sorted) {
            // Sorting here means the array order changes the first time any lookup runs.
            Arrays.sort(entries);
            sorted = true;
        }

        // binary search over the sorted entries
        int low = 0;
        int high = entries.length - 1; // high is inclusive

        while (low <= high) {
            // Midpoint by right shift; for 5 entries the first probe is index 2.
            int mid = (low + high) >> 1;
            TermIndexEntry midVal = entries[mid];
            int cmp = midVal.getKey().compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                // With duplicate keys this is any one of the matches, not necessarily the first.
                return mid; // found
            }
        }
        return -1; // not found
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('{');
        for (int i = 0; i < entries.length; i++) {
            if (i > 0)
                buf.append(',');
            buf.append(entries[i]);
        }
        buf.append('}');
        return buf.toString();
    }

    // MAP METHODS
    
    public void clear() {
        entries = new TermIndexEntry[0];
    }

    public boolean isEmpty() {
        // A null array also counts as empty.
        return entries == null || entries.length == 0;
    }

    public boolean containsKey(Object key) {
        // Goes through get(Object), so a non-Term key, or a key mapped to a null value, counts as
        // absent.
        return get(key) != null;
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public Collection values() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void putAll(Map t) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public Set entrySet() {
        if (isEmpty())
            return Collections.EMPTY_SET;
        // The TreeSet orders wrappers by key, and of several entries with equal keys only one is
        // kept.
        TreeSet set = new TreeSet();
        for (int i = 0; i < entries.length; i++) {
            set.add(new MapEntryWrapper(entries[i]));
        }
        return set;
    }

    public Set keySet() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public Object get(Object key) {
        return key instanceof Term ? get((Term) key) : null;
    }

    public Object remove(Object key) {
        return key instanceof Term ? remove((Term) key) : null;
    }

    public Object put(Object key, Object value) {
        // Types are checked first, so wrong arguments fail with IllegalArgumentException before
        // the unsupported-operation error.
        if (!(key instanceof Term))
            throw new IllegalArgumentException(
                "Only Term instances accepted as a key");
        if (!(value instanceof String))
            throw new IllegalArgumentException(
                "Only String accepted as a value");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Adapts a TermIndexEntry to Map.Entry for entrySet; setValue writes through to the index's
     * own entry.
     */
    static class MapEntryWrapper implements Map.Entry, Comparable {
        TermIndexEntry entry;
        public MapEntryWrapper(TermIndexEntry entry) {
            this.entry = entry;
        }
        public Object getKey() {
            return entry.getKey();
        }
        public Object getValue() {
            return entry.getValue();
        }
        public Object setValue(Object value) {
            if (!(value instanceof String))
                throw new IllegalArgumentException("Only String accepted as values");
            return entry.setValue((String)value);
        }
        public int compareTo(Object o) {
            // Orders by the wrapped entries' keys, which is what lets the TreeSet hold them.
            return entry.compareTo(((MapEntryWrapper) o).entry);
        }
    }
}
