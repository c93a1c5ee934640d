/*
 * Transaction operation that adds one fact through the KnowledgeBaseImp implementation, so
 * performing it on any other knowledge base fails with ClassCastException.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;

public class AddFact implements KnowledgeBaseOperation
{
    protected Fact fact;

    public AddFact(Fact fact)
    {
        // Null facts are rejected here only when assertions are enabled.
        assert fact != null;
        this.fact = fact;
    }

    public void perform(KnowledgeBase knowledgeBase,
        KnowledgeBaseTransaction transaction)
    {
        ((KnowledgeBaseImp)knowledgeBase).add(fact);
    }
}
