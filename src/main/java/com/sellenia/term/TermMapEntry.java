/*
 * Pairs a Term key with a value of any type. Ordering and hashing use the key only, while equality
 * needs equal keys and equal values, with arrays compared element by element. toString prints
 * byte-array values as lowercase hex.
 */
package com.sellenia.term;

import org.apache.commons.lang.builder.EqualsBuilder;

public class TermMapEntry implements Comparable {
    private Term key;

    private Object value;
    
    /**
     * Key and value start null, and hashCode, equals and compareTo need a non-null key.
     */
    public TermMapEntry() {
    }

    public TermMapEntry(Term key, Object value) {
        this.key = key;
        this.value = value;
    }

    public TermMapEntry(TermMapEntry entry) {
        // Shares the key and value references of the source entry.
        this(entry.key, entry.value);
    }

    public Term getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int hashCode() {
        return key.hashCode();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TermMapEntry))
            return false;
        TermMapEntry e = (TermMapEntry) obj;
        if (!key.equals(e.key)) {
        	return false;
        }
        // EqualsBuilder copes with a null value and compares arrays by content, so two distinct
        // byte arrays holding the same bytes are equal.
        if (value == null || value.getClass().isArray()) {
            return new EqualsBuilder().append(value, e.value).isEquals();
        } else {
            return value.equals(e.value);
        }
    }

    public int compareTo(Object o) {
        return key.compareTo(((TermMapEntry) o).key);
    }

    public String toString() {
        if (value instanceof byte[]) {
            StringBuffer buf = new StringBuffer();
            buf.append(key);
            buf.append("=");
            byte[] bytes = (byte[]) value;
            for (int i = 0; i < bytes.length; i++) {
                    // Two hex digits per byte, high nibble first, with 0x0F masks so negative
                    // bytes print correctly; byte 10 prints as "0a".
                    buf.append(Integer
                            .toHexString((bytes[i] >> 4) & 0x0F)
                            + Integer.toHexString(bytes[i] & 0x0F));
            }
            return buf.toString();
        } else {
            return key + "=" + value;
        }
    }
    
    public Object setValue(Object newValue) {
        // Returns the previous value, as Map.Entry.setValue does.
        Object oldValue = value;
        value = newValue;
        return oldValue;
    }
}
