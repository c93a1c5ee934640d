/*
 * Ordered notification for a removed assignment chain: perform tells each fact listener, and undo
 * restores the chain by adding it back to the knowledge base.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactListener;
import com.sellenia.knowledgebase.KnowledgeBase;

public class FactRemoved extends OrderedNotification
    implements UndoableKnowledgeBaseOperation
{
    protected AssignmentChain chain;

    public FactRemoved(AssignmentChain chain)
    {
        this.chain = chain;
    }

    public void perform(Object listeners)
    {
        // Expects a FactListener array; each listener receives a null source and the removed
        // chain.
        FactListener[] kbListeners = (FactListener[])listeners;
        for (int i = 0; i < kbListeners.length; i++)
            kbListeners[i].factRemoved(null, chain);
    }
    public void undo(KnowledgeBase knowledgeBase)
    {
        knowledgeBase.add(this.chain);
    }
}
