/*
 * Ordered notification for an added assignment chain: perform tells each fact listener about it,
 * and undo reverses the addition by removing the same chain from the knowledge base.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.KnowledgeBase;

/** Defines the operation to notify about an added fact. */
public class FactAdded extends OrderedNotification
    implements UndoableKnowledgeBaseOperation
{
    protected AssignmentChain chain;

    public FactAdded(AssignmentChain chain)
    {
        this.chain = chain;
    }

    public void perform(Object listeners)
    {
        // The listeners object must be a FactListener array; factAdded is always given a null
        // source.
        FactListener[] kbListeners = (FactListener[])listeners;
        for (int i = 0; i < kbListeners.length; i++)
            kbListeners[i].factAdded(null, chain);
    }
    public void undo(KnowledgeBase knowledgeBase)
    {
        knowledgeBase.remove(this.chain);
    }
}
