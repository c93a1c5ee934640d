/*
 * Holds one 16-bit integer as a discrete, ordered, one-dimensional value. Text and int setters
 * parse or narrow their input into that short, and the dimension arguments are ignored.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class ShortValue extends AbstractValue implements DiscreteValue, OrderedValue {

    private short value;
    
    public ShortValue() {}
    
    public ShortValue(int value) {
        // The cast keeps the low 16 bits, so 70000 becomes 4464.
        this.value = (short)value;
    }
    
    public ShortValue(short value) {
        this.value = value;
    }

    public Value createCopy() {
        return new ShortValue(value);
    }

    public int hashCode() {
        return value;
    }

    public boolean equals(Object val) {
        if (!(val instanceof ShortValue)) {
            return false;
        }
        else {
            return value == ((ShortValue)val).value;
        }
    }

    public int compareTo(Object val) {
        if (!(val instanceof ShortValue)) {
            // Any value that is not a ShortValue compares as equal, which is different from
            // equals, which returns false for it.
            return 0;   // let's consider these are the same
        }
        else {
            // The difference of two shorts always fits in an int, so the subtraction cannot
            // overflow.
            return value - ((ShortValue)val).value;
        }
    }
    
    public int getDimensions() {
        return 1;
    }

    public int getIntValue(int dimension) {
        return value;
    }

    public void setIntValue(int dimensions, int val) {
        value = (short)val;
    }

    public String getStringValue(int dimension) {
        return Integer.toString(value);
    }

    public void setStringValue(int dimensions, String val) {
        // Throws NumberFormatException on text that is not an integer, and narrows out-of-range
        // numbers like the int constructor does.
        value = (short)Integer.parseInt(val);
    }

    public String toString() {
        return Integer.toString(value);
    }
}
