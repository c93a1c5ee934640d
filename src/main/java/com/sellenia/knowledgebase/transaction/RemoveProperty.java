package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Operation to remove property from a unique. 
 */
public class RemoveProperty implements KnowledgeBaseOperation {
    
    protected UniqueValue unique;
    protected Variable variable;
    
    /**
     * Create the operation. 
     * 
     * @param unique Unique from which to remove the property 
     * @param variable Variable of the removed property 
     */
    public RemoveProperty(UniqueValue unique, Variable variable) {
        this.unique = unique;
        this.variable = variable;
    }
    
    /**
     * Perform the operation. 
     * 
     * @param knowledgeBase Knowledge base to which operation is performed 
     * @param transaction Transaction in which operation is performed 
     */
    public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
        // Only the property for this variable is removed; the unique's other properties are left
        // as they are.
        knowledgeBase.removeProperty(unique, variable);
    }

}
