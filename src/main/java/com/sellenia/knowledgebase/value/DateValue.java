/*
 * Holds a date as one long, an ordered one-dimensional value readable as a long or as its decimal
 * text.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class DateValue extends AbstractValue
    implements DiscreteValue, OrderedValue {
    private long value;

    public DateValue() {
    }

    public DateValue(long value) {
        this.value = value;
    }

    
    public Value createCopy() {
        return new DateValue(value);
    }

    /**
     * Keeps only the low 32 bits of the long; equal values still hash alike.
     */
    public int hashCode() {
        return (int)value;
    }

    public boolean equals(Object val) {
        if (!(val instanceof DateValue)) {
            return false;
        }
        return value == ((DateValue)val).value;
    }

    /**
     * Returns 0 for an argument that is not a DateValue; otherwise the sign of the difference
     * gives -1, 0 or 1.
     */
    public int compareTo(Object val) {
        if (!(val instanceof DateValue)) {
            return 0;
        }
        long diff = (value - ((DateValue)val).value);
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

    public int getDimensions() {
        return 1;
    }

    public long getLongValue(int dimension) {
        return value;
    }

    public void setLongValue(int dimensions, long val) {
        value = val;
    }

    public String getStringValue(int dimension) {
        return Long.toString(value);
    }

    public void setStringValue(int dimensions, String val) {
        // Long.parseLong throws NumberFormatException on non-numeric text, leaving the old value
        // in place.
        value = Long.parseLong(val);
    }

    public String toString() {
        return Long.toString(value);
    }
}
