/*
 * Holds one boolean as a one-dimensional discrete value, readable as an int (1 or 0) or as text.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class BooleanValue extends AbstractValue implements DiscreteValue {
    private boolean value;

    public BooleanValue() {
    }

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getBooleanValue() {
        return value;
    }

    
    public Value createCopy() {
        return new BooleanValue(value);
    }

    public int hashCode() {
        return value ? 1 : 0;
    }

    public boolean equals(Object val) {
        if (!(val instanceof BooleanValue)) {
            return false;
        }
        return value == ((BooleanValue) val).value;
    }

    public int getDimensions() {
        return 1;
    }

    /**
     * The dimension argument is ignored; true reads as 1 and false as 0.
     */
    public int getIntValue(int dimension) {
        return value ? 1 : 0;
    }

    /**
     * Any non-zero int stores true, so 5 and -1 both read back as 1.
     */
    public void setIntValue(int dimensions, int val) {
        value = (val != 0);
    }

    public String getStringValue(int dimension) {
        return Boolean.toString(value);
    }

    public void setStringValue(int dimensions, String val) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, null
        // included, stores false.
        value = Boolean.parseBoolean(val);
    }

    public String toString() {
        return Boolean.toString(value);
    }
}
