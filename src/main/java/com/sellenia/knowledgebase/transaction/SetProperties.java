package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Operation to add/modify properties of a unique value. 
 */
public class SetProperties implements KnowledgeBaseOperation {
    
    protected UniqueValue unique;
    /**
     * The whole chain is passed in one call, so all its assignments are set on the unique
     * together.
     */
    protected AssignmentChain assigments;
    
    /**
     * Create the operation. 
     * 
     * @param unique Unique to which to set the properties 
     * @param assigments Assignments defining the properties 
     */
    public SetProperties(UniqueValue unique, AssignmentChain assigments) {
        this.unique = unique;
        this.assigments = assigments;
    }

    /**
     * Perform the operation. 
     * 
     * @param knowledgeBase Knowledge base to which operation is performed 
     * @param transaction Transaction in which operation is performed 
     */
    public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
        // Properties already on the unique are added to or modified by the chain's assignments.
        knowledgeBase.setProperties(unique, assigments);
    }

}
