/*
 * Pairs a Term key with a String value; entries order and hash by key alone, while equality also
 * needs equal values.
 */
package com.sellenia.term;

public class TermIndexEntry implements Comparable {
    private Term key;

    private String value;
    
    /**
     * Key and value start null, and hashCode, equals and compareTo need a non-null key.
     */
    public TermIndexEntry() {
    }

    public TermIndexEntry(Term key, String value) {
        this.key = key;
        this.value = value;
    }

    public Term getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int hashCode() {
        return key.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TermIndexEntry))
            return false;
        TermIndexEntry e = (TermIndexEntry) obj;
        // Calling value.equals needs a non-null value on this entry.
        return key.equals(e.key) && value.equals(e.value);
    }

    public int compareTo(Object o) {
        return key.compareTo(((TermIndexEntry) o).key);
    }

    public String toString() {
        return key + "=" + value;
    }
    
    public String setValue(String newValue) {
        // Returns the previous value, as Map.Entry.setValue does.
        String oldValue = value;
        value = newValue;
        return oldValue;
    }
}
