package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;

/**
 * Operation to remove an assignment chain from the knowledge base. 
 */
public class RemoveChain implements KnowledgeBaseOperation {
    
    /**
     * Perform casts the knowledge base to KnowledgeBaseImp, so any other KnowledgeBase
     * implementation fails with ClassCastException.
     */
    protected AssignmentChain chain;
    
    /**
     * Create a new remove chain operation. 
     * 
     * @param chain Chain to remove 
     */
    public RemoveChain(AssignmentChain chain) {
        this.chain = chain;
    }
    
    /**
     * Perform the operation. 
     * 
     * @param knowledgeBase Knowledge base to which the operation is performed 
     * @param transaction Knowledge base transaction in which the operation is performed 
     */
    public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
        ((KnowledgeBaseImp)knowledgeBase).remove(chain);
    }
    
}
