/*
 * Maps Term keys to values of any type through an array of TermMapEntry, searched by binary search
 * after a lazy sort by key. The sorted flag is set by sort and cleared by copyFrom and by a put
 * that appends, and every lookup sorts first if needed; remove and createFilteredCopy keep
 * relative order. Arrays and collections given to constructors may hold duplicate keys, and
 * getAll, getFirstIndex and getLastIndex widen a match to its run of equal keys. putAll rebuilds
 * the array through a HashMap, so one value per key is left. No method is synchronized, and a
 * lookup can reorder the array in place.
 */
package com.sellenia.term;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.HashCodeBuilder;

/***************************************************************************************
 * A mapping similar to java.util.Map of terms to values;
 * but implemented in a more space-efficient manner using arrays and binary
 * search.
 */
public class TermMap implements Map
{
    private final static TermMapEntry[] NO_ENTRIES = new TermMapEntry[0];
    /**
     * Returned by getAll when no key matches, so callers get an empty array rather than null.
     */
    private final static Object[] NO_SUCH_OBJECT = new Object[0];
    
    private TermMapEntry[] entries;
    /**
     * Transient, so a deserialized map sorts again on its first lookup.
     */
    private transient boolean sorted = false;

    public TermMap() {
        this.entries = NO_ENTRIES;
    }

    public TermMap(TermMapEntry[] entries) {
        // The caller's array is kept by reference, and the first lookup sorts it in place.
        this.entries = entries;
    }
    
    public TermMap(TermMapEntry[] entriesToCopy, int count) {
    	// Only the first count references are copied into a new array; the entry objects
    	// themselves are shared.
    	this.entries = new TermMapEntry[count];
    	for (int i = 0; i < count; i++) {
    		this.entries[i] = entriesToCopy[i];
    	}
    }

    public TermMap(Collection propColl) {
        // The collection must hold only TermMapEntry objects, or toArray throws
        // ArrayStoreException.
        entries = (TermMapEntry[]) propColl.toArray(new TermMapEntry[propColl.size()]);
    }

    public TermMap(Map map) {
        copyFrom(map);
    }

    public void copyFrom(Map map) {
        entries = new TermMapEntry[map.size()];
        int i = 0;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); i++) {
            Map.Entry e = (Map.Entry) iter.next();
            // Every key must be a Term, or the cast throws ClassCastException.
            Term term = (Term) e.getKey();
            Object value = e.getValue();
            entries[i] = new TermMapEntry(term, value);
        }
        // The source map's iteration order gives no key order, so the next lookup must sort.
        sorted = false;
    }
        
    public TermMapEntry[] getEntries() {
        // Live array, in key order only once isSorted is true.
        return entries;
    }

    public int size() {
        return entries.length;
    }

    public TermMapEntry get(int index) {
        return entries[index];
    }

    public Object get(Term key) {
        int index = getIndex(key);
        // Null comes back both for a missing key and for a null value.
        return index >= 0 ? entries[index].getValue() : null;
    }
    
    /**
     * Binary search lands on any one match, then first and last step outward while neighbours have
     * equal keys; for keys [1,2,2,2,3] and key 2, the search hits index 2, first moves to 1 and
     * last to 3, giving three values.
     */
    public Object[] getAll(Term key) {
        int index = getIndex(key);
        if (index < 0) {
            return NO_SUCH_OBJECT;
        }
         
        int first = index;
        int last = index;
        // Equal keys sit next to each other after the sort, so stepping until a different key
        // finds the whole run.
        for (; first > 0 && entries[first - 1].getKey().equals(key); first--) {}
        for (; last < entries.length - 1 && entries[last + 1].getKey().equals(key); last++) {}
        
        Object[] found = new Object[last - first + 1];
        for (int i = 0; i < found.length; i++) {
            found[i] = entries[first + i].getValue();
        }
        return found;
    }
    
    public Object remove(Term key) {
        int index = getIndex(key);
        if (index < 0)
            return null;
        Object value = entries[index].getValue();
        // Only the one entry found is dropped; other entries with the same key stay.
        TermMapEntry[] newProps = new TermMapEntry[entries.length - 1];
        // Copying in order keeps the array sorted, so the flag need not change.
        for (int i = 0, j = 0; j < entries.length; j++) {
            if (j != index) {
                newProps[i++] = entries[j];
            }
        }
        entries = newProps;
        return value;
    }

    public void sort() {
        if (!sorted) {
	    // Arrays.sort on objects is stable, so entries with equal keys keep their relative order.
	    Arrays.sort(entries);
            sorted = true;
        }
    }

    public boolean isSorted() {
        return sorted;
    }

    // NOT_SYNCHRONIZED
    public int getIndex(Term key) {
        // An empty array is answered without sorting, leaving the flag as it was.
        if (entries.length == 0) {
        	return -1;
        }
        
        // Sorting first is what makes the binary search below valid after a put or copyFrom.
        sort();

        // binary search over the sorted entries
        int low = 0;
        int high = entries.length - 1; // high is inclusive

        while (low <= high) {
            // Halves the range; with low 3 and high 4 the probe is index 3.
            int mid = (low + high) >> 1;
            TermMapEntry midVal = entries[mid];
            int cmp = midVal.getKey().compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                // With duplicate keys this may be any index within the run of equal keys.
                return mid; // found
            }
        }
        return -1; // not found
    }

    public int getFirstIndex(Term key) {
        int first = getIndex(key);
        // The walk is skipped when nothing was found (-1) or the match is already at index 0.
        if (first > 0) {
            for (; first > 0 && entries[first - 1].getKey().equals(key); first--) {}
        }
        return first;
    }
    
    public int getLastIndex(Term key) {
        int last = getIndex(key);
        // Walks forward only after a match, so -1 passes straight through.
        if (last >= 0) {
            for (; last < entries.length - 1 && entries[last + 1].getKey().equals(key); last++) {}
        }
        return last;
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

    public boolean equals(Object obj) {
        if (!(obj instanceof TermMap))
            return false;
        TermMap termMap = (TermMap) obj;
        // Different sizes end the check before either map is sorted.
        if (size() != termMap.size()) {
            return false;
        }
        // order of items is not important 
        // but consistent sorted order is
        sort();
        termMap.sort();
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].equals(termMap.entries[i])) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int hashCode = 0;
        for (int i = 0; i < entries.length; i++) {
            // XOR of key hash plus value hash does not depend on entry order, matching equals;
            // HashCodeBuilder accepts a null value and hashes arrays by content, like
            // TermMapEntry.equals compares them.
            hashCode ^= (entries[i].getKey() != null ? entries[i].getKey().hashCode() : 0) + new HashCodeBuilder().append(entries[i].getValue()).toHashCode();
        }
        return hashCode;
    }
    
    // MAP METHODS
    
    public void clear() {
        // Drops all entries by swapping in a new empty array.
        entries = new TermMapEntry[0];
    }

    public boolean isEmpty() {
        return entries == null || entries.length == 0;
    }

    public boolean containsKey(Object key) {
        // Goes through get(Object), so a non-Term key, or a key whose value is null, reports
        // false.
        return get(key) != null;
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public Collection values() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void putAll(Map map) {
    	// The HashMap holds one value per key, and values from map replace this map's values for
    	// equal keys.
    	HashMap merged = new HashMap(this);
    	merged.putAll(map);
    	// copyFrom rebuilds the array and clears the flag, and sort then restores key order at
    	// once.
    	copyFrom(merged);
        sort();
    }

    public Set entrySet() {
        if (isEmpty())
            return Collections.EMPTY_SET;
        // The TreeSet orders wrappers by key and keeps only one of several entries with equal
        // keys.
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

    public TermMap createFilteredCopy(Terms terms) {
        // When terms is empty, or below when every key is in terms, this map itself is returned,
        // so changes to the result change this map.
        if (terms.size() == 0) {
            return this;
        }
    	// The first pass only counts matches so the copy is sized exactly; for 5 entries with 2
    	// keys in terms, a 2-element array is filled.
    	int count = 0;
    	for (int i = 0; i < entries.length; i++) {
    		if (terms.contains(entries[i].getKey())) {
    			count++;
    		}
    	}
    	if (count == entries.length) {
    		return this;
    	} else if (count == 0) {
            return new TermMap();
        } else {
            TermMapEntry[] copy = new TermMapEntry[count];
            for (int i = 0, j = 0; i < entries.length; i++) {
                if (terms.contains(entries[i].getKey())) {
                    // New entry objects, so setValue on the copy leaves this map unchanged, though
                    // the values themselves are shared.
                    copy[j++] = new TermMapEntry(entries[i]);
                }
            }
            // Filtering in order keeps key order, but the new map's flag starts false, so it still
            // sorts on its first lookup.
            return new TermMap(copy);
        }
    }

    public Object put(Object key, Object value) {
        if (!(key instanceof Term)) {
           throw new IllegalArgumentException("Only Term instances accepted as a key");
        }
        Term term = (Term) key;
        // A found key has its value replaced and the old value returned; otherwise the pair is
        // appended at the end and null is returned.
        int index = getIndex(term);
        if (index >= 0) {
            // With duplicate keys only the one entry found by the search changes.
            return entries[index].setValue(value);
        } else {
            // Growing by one copies the whole array, so each new key costs time linear in the
            // size.
            TermMapEntry[] newEntries = new TermMapEntry[entries.length + 1];
            System.arraycopy(entries, 0, newEntries, 0, entries.length);
            newEntries[entries.length] = new TermMapEntry((Term) key, value);
            // The appended key may be out of order, so the next lookup must sort again.
            sorted = false;
            entries = newEntries;
            return null;
        }
    }

    /**
     * Exposes a TermMapEntry as a Map.Entry; setValue writes through to the map's own entry and
     * accepts only String values.
     */
    static class MapEntryWrapper implements Map.Entry, Comparable {
        TermMapEntry entry;
        public MapEntryWrapper(TermMapEntry entry) {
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
