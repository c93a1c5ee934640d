/*
 * Holds a single int as an ordered, one-dimensional discrete value. Every dimension-indexed
 * accessor ignores its index and reads or writes the same field.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class IntValue 
    extends AbstractValue
    implements DiscreteValue, OrderedValue 
{

    protected int value;
    
    public IntValue() {    
    }
    
    public IntValue(int value) {
        this.value = value;
    }
    
    public int getIntValue() {
        return value;
    }
    
    public Value createCopy() {
        return new IntValue(this.value);
    }

    /**
     * The int itself serves as the hash, consistent with equals, which compares the same field.
     */
    public int hashCode() {
        return value;
    }

    public boolean equals(Object val) {
        if (!(val instanceof IntValue))
            return false;
        
        return (value == ((IntValue)val).value);
    }

    /**
     * Returns the raw difference rather than only its sign, so 3 compared with 7 gives -4. Values
     * of any other class compare as 0, which is treated as equal.
     */
    public int compareTo(Object val) {
        if (!(val instanceof IntValue))
            return 0;

        return (value - ((IntValue)val).value);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // DiscreteValue Interface Methods
    
    public int getDimensions() {
        return 1;
    }

    public int getIntValue(int dimension) {
        return value;
    }

    public long getLongValue(int dimension) {
        return value;
    }

    public void setIntValue(int dimensions, int val) {
        this.value = val;
    }
    
    public double getDoubleValue(int dimension) {
        return value;
    }
 
    public String getStringValue(int dimension) {
        return Integer.toString(value);
    }
    
    /**
     * Integer.parseInt throws NumberFormatException when the text is not a valid int.
     */
    public void setStringValue(int dimensions, String val) {
        value = Integer.parseInt(val);
    }

    public String toString() {
        return Integer.toString(value);
    }
}
