/*
 * Transaction operation that adds its stored assignment chain to the knowledge base when
 * performed; the transaction argument is not used.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.KnowledgeBase;

public class AddChain implements KnowledgeBaseOperation
{
    protected AssignmentChain chain;

    public AddChain(AssignmentChain chain)
    {
        this.chain = chain;
    }

    public void perform(KnowledgeBase knowledgeBase,
        KnowledgeBaseTransaction transaction)
    {
        knowledgeBase.add(chain);
    }
}
