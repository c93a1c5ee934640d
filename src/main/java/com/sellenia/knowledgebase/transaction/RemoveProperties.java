package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Operation to remove properties of unique value. 
 */
public class RemoveProperties implements KnowledgeBaseOperation {
    
    protected UniqueValue unique;
    
    /**
     * Create the operation. 
     * 
     * @param unique Unique whose properties to remove 
     */
    public RemoveProperties(UniqueValue unique) {
        this.unique = unique;
    }
    
    /**
     * Perform the operation. 
     * 
     * @param knowledgeBase Knowledge base to which operation is performed 
     * @param transaction Transaction in which operation is performed 
     */
    public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
        // Removes every property of the unique in one call, within the transaction performing this
        // operation.
        knowledgeBase.removeProperties(unique);
    }
}
