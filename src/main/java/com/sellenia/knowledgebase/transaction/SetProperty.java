package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Operation to add/modify individual property of a unique value. 
 */
public class SetProperty implements KnowledgeBaseOperation {
    
    protected UniqueValue unique;
    protected Variable variable;
    protected Value value;
    
    /**
     * Create the operation. 
     * 
     * @param unique Unique to which to set the properties 
     * @param variable Variable of the property to set 
     * @param value Value of the property to set 
     */
    public SetProperty(UniqueValue unique, Variable variable, Value value) {
        this.unique = unique;
        this.variable = variable;
        this.value = value;
    }
    
    /**
     * Perform the operation. 
     * 
     * @param knowledgeBase Knowledge base to which operation is performed 
     * @param transaction Transaction in which operation is performed 
     */
    public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
        // The property for this variable is added if absent, or modified if already present.
        knowledgeBase.setProperty(unique, variable, value);
    }
}
