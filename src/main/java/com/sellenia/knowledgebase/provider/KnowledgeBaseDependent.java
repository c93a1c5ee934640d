/*
 * Callback for objects that receive a knowledge base document; ROLE holds this interface's fully
 * qualified name.
 */
package com.sellenia.knowledgebase.provider;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;

public interface KnowledgeBaseDependent
{
    public static final String ROLE =
        KnowledgeBaseDependent.class.getName();

    public void setKnowledgeBase(KnowledgeBaseDocument kb);
}
