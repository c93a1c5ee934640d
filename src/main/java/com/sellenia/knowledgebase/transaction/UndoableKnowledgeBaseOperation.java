/*
 * Contract for operations that can revert their own effect on a knowledge base.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;

/**
 * 
 * @hidden
 */
public interface UndoableKnowledgeBaseOperation {
    
    public void undo(KnowledgeBase knowledgeBase);
}
