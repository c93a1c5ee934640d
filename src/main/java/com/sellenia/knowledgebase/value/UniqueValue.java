/*
 * Integer identifier value whose sign tells whether the id is persistent. Only another UniqueValue
 * can be equal to it.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

@SuppressWarnings("deprecation")
public class UniqueValue extends IntValue {

    public UniqueValue() {}

    public UniqueValue(int id) {
        super(id);
    }
    
    public boolean isPersistent() {
        // Zero and positive ids are persistent, and negative ids are not.
        return getIntValue() >= 0;
    }
    
    public Value createCopy() {
        return new UniqueValue(getIntValue());
    }
    
    public boolean equals(Object val) {
        if (!(val instanceof UniqueValue)) {
            return false;
        }
        else {
            return value == ((IntValue)val).value;
        }
    }
    
    public void copy(UniqueValue value) {
        // Overwrites this id in place with the id of the given value.
        this.value = value.value;
    }

}
