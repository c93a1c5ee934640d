package com.sellenia.knowledgebase;

/**
 * Describes a projection from one value to another
 */

public interface ValueProjection {
    
    /**
     * Returns the value that the given value maps to under this projection.
     */
    Value project(Value value);

}
