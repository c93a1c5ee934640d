/*
 * Builds a plain knowledge base view by passing a FactViewSetup's domain and variables to the
 * document's createView; any other key type yields null.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;

/**
 * Creates 'ordinary' <code>KnowledgeBaseView</code>s from
 * <code>FactViewSetup</code>s.
 * 
 */
public class FactViewFactory implements KnowledgeBaseViewFactory
{

    public KnowledgeBaseView createView(Object key, KnowledgeBaseDocument kb)
    {
        // Returning null tells the caller that this factory does not handle this kind of key.
        if (!(key instanceof FactViewSetup))
            return null;
        FactViewSetup setup = (FactViewSetup) key;
        return kb.createView(setup.getDomain(), setup.getVariables());
    }

}
