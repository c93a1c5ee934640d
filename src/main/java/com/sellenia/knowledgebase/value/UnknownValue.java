/*
 * Placeholder value that has a dimension count but no content. It is equal to another UnknownValue
 * only when both have the same count, and it prints as empty text.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class UnknownValue extends AbstractValue {

    private int dimensions;
    
    public UnknownValue() {}
    
    public UnknownValue(int dimensions) {
        this.dimensions = dimensions;
    }
    
    public Value createCopy() {
        return new UnknownValue(dimensions);
    }

    public String getStringValue(int dimension) {
        return "";
    }
    
    public boolean equals(Object value) {
        return value instanceof UnknownValue && ((UnknownValue)value).dimensions == dimensions;
    }
    
    public int hashCode() {
        // The hash is the dimension count, which keeps it consistent with equals.
        return dimensions;
    }

    public String toString() {
        return "";
    }
}
