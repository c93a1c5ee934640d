/*
 * Wraps a single string as a discrete, ordered, one-dimensional value. A null string is possible
 * through the no-argument constructor or setStringValue, and equals, compareTo and toString each
 * handle that case.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class StringValue extends AbstractValue implements DiscreteValue, OrderedValue {

    private String value;
    
    public StringValue() {}
    
    public StringValue(String value) {
        this.value = value;
        // This check runs only when assertions are enabled.
        assert value != null;
    }

    public Value createCopy() {
        return new StringValue(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public boolean equals(Object val) {
        boolean isEqual = false;
        if (!(val instanceof StringValue)) {
            isEqual = false;
        }
        else {
            String other = ((StringValue)val).value;
            if (value == null) {
                isEqual = (other == null);
            }
            else {
                isEqual = value.equals(other);
            }
        }
        return isEqual;
    }

    public int compareTo(Object val) {
        if (val == null || !(val instanceof StringValue)) {
            // Non-StringValue arguments, including null, always sort after this value.
            return -1;   // let's consider these are not the same
        }
        else {
            // A null string on this side sorts last and returns 1 even when the other side is null
            // too.
            if (value == null) return 1;
            if (((StringValue)val).value == null) {
                return -1;
            }
            return this.value.compareTo(((StringValue)val).value);
        }
    }
    
    public int getDimensions() {
        return 1;
    }
    
    public String getStringValue(int dimension) {
        return value;
    }

    public void setStringValue(int dimensions, String val) {
        value = val;
    }
    
    public String toString() {
        // A null string is printed as empty text.
        return value != null ? value : "";
    }

}
