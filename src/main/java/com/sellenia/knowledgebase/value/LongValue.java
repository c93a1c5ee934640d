/*
 * Holds a single long as an ordered, one-dimensional discrete value. It mirrors IntValue but keeps
 * its own field and reduces comparisons to -1, 0 or 1.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class LongValue 
    extends AbstractValue
    implements DiscreteValue, OrderedValue 
{

    private long value;
    
    public LongValue() {
    }
    
    public LongValue(long value) {
        this.value = value;
    }
    
    public Value createCopy() {
        return new LongValue(this.value);
    }

    public int hashCode() {
        // Keeps only the low 32 bits, so 4294967297L (2^32 + 1) hashes to 1, the same as 1L. Equal
        // values still share a hash.
        return (int)value;
    }

    public boolean equals(Object val) {
        if (!(val instanceof LongValue))
            return false;
        
        return (value == ((LongValue)val).value);
    }

    /**
     * Arguments that are not LongValue compare as 0.
     */
    public int compareTo(Object val) {
        if (!(val instanceof LongValue))
            return 0;

        long diff = (value - ((LongValue)val).value);
        // Maps the difference to its sign; for example, 10 against 4 gives a diff of 6 and returns
        // 1.
        return (diff < 0)? -1 : ((diff > 0)? 1 : 0);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // DiscreteValue Interface Methods
    
    public int getDimensions() {
        return 1;
    }

    public long getLongValue(int dimension) {
        return value;
    }

    public void setLongValue(int dimensions, long val) {
        this.value = val;
    }
    
    public String getStringValue(int dimension) {
        return Long.toString(value);
    }
    
    public void setStringValue(int dimensions, String val) {
        this.value = Long.parseLong(val);
    }

    public String toString() {
        return Long.toString(value);
    }
}
