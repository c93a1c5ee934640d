/*
 * Single-method hook that prepares a given knowledge base document; ROLE holds the interface's
 * qualified name.
 */
package com.sellenia.knowledgebase.provider;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;

public interface KnowledgeBaseSetUp
{
    public static final String ROLE =
        KnowledgeBaseSetUp.class.getName();

    public void setUp(KnowledgeBaseDocument kbd);
}
