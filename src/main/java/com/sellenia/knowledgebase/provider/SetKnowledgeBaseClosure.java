/*
 * Commons Collections closure that hands one fixed knowledge base document to each dependent it is
 * executed on.
 */
package com.sellenia.knowledgebase.provider;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;

import org.apache.commons.collections.Closure;

public class SetKnowledgeBaseClosure implements Closure
{
    private KnowledgeBaseDocument knowledgeBase;

    public SetKnowledgeBaseClosure(KnowledgeBaseDocument knowledgeBase)
    {
        this.knowledgeBase = knowledgeBase;
    }

    public void execute(Object input)
    {
        // The input must be a KnowledgeBaseDependent; anything else throws ClassCastException.
        KnowledgeBaseDependent dependent = (KnowledgeBaseDependent)input;
        dependent.setKnowledgeBase(this.knowledgeBase);
    }
}
