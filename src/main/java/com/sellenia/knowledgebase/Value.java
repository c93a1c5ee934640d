/*
 * Declares values that support equality comparison and copying, extending MultiDimensional.
 */
package com.sellenia.knowledgebase;

public interface Value extends MultiDimensional {

    boolean equals(Object other);
    
    Value createCopy();

}
