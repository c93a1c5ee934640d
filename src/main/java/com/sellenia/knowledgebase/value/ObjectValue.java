/*
 * Wraps an arbitrary object as a one-dimensional discrete value. Equality and hashing delegate to
 * the wrapped object.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class ObjectValue 
    extends AbstractValue
    implements DiscreteValue 
{

    private Object value;
    
    public ObjectValue() {
    }
    
    public ObjectValue(Object value) {
        this.value = value;
        // Checked only when assertions are enabled; the no-arg constructor leaves the value null.
        assert(value != null);
    }
    
    public Object getObject() {
        return value;
    }
    
    public Value createCopy() {
        return new ObjectValue(this.value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public boolean equals(Object val) {
        if (!(val instanceof ObjectValue))
            return false;
        
        // Two values that both hold null are equal, and a null value never equals a non-null one.
        if (value == null)
            return (((ObjectValue)val).value == null);

        return value.equals(((ObjectValue)val).value);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // DiscreteValue Interface Methods
    
    public int getDimensions() {
        return 1;
    }

    public String getStringValue(int dimension) {
        // String concatenation turns a null value into "null" instead of throwing.
        return "" + value;
    }
    
    public String toString() {
        return "" + value;
    }
    
}
