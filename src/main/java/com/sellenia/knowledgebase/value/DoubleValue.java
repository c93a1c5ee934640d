/*
 * Holds one double as an ordered, one-dimensional discrete value readable as a double or as text.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class DoubleValue extends AbstractValue
    implements DiscreteValue, OrderedValue {
    private double value;

    public DoubleValue() {
    }

    public DoubleValue(double value) {
        this.value = value;
    }

    
    public Value createCopy() {
        return new DoubleValue(value);
    }

    public int hashCode() {
        // Hashes the low 32 bits of the IEEE bit pattern.
        return (int) Double.doubleToLongBits(value);
    }

    public boolean equals(Object val) {
        if (!(val instanceof DoubleValue)) {
            return false;
        }
        return value == ((DoubleValue) val).value;
    }

    public int compareTo(Object val) {
        if (!(val instanceof DoubleValue)) {
            return 0;
        }
        // Returns 0 for an argument that is not a DoubleValue; otherwise Double.compare, which
        // puts -0.0 below 0.0 and NaN above all other values.
        return Double.compare(value, ((DoubleValue) val).value);
    }

    public int getDimensions() {
        return 1;
    }

    public double getDoubleValue(int dimension) {
        return value;
    }

    public void setDoubleValue(int dimensions, double val) {
        value = val;
    }

    public String getStringValue(int dimension) {
        return Double.toString(value);
    }

    public void setStringValue(int dimensions, String val) {
        // Double.parseDouble throws NumberFormatException on bad text and NullPointerException on
        // null, leaving the value unchanged.
        value = Double.parseDouble(val);
    }

    public String toString() {
        return Double.toString(value);
    }
}
