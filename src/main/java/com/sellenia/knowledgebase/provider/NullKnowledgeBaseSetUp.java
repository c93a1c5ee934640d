/*
 * No-op setup whose setUp ignores its document, so the shared INSTANCE can stand in wherever a
 * setup is required.
 */
package com.sellenia.knowledgebase.provider;

import com.sellenia.knowledgebase.KnowledgeBaseDocument;

public class NullKnowledgeBaseSetUp implements KnowledgeBaseSetUp
{

    public static final KnowledgeBaseSetUp INSTANCE = new NullKnowledgeBaseSetUp();

    public void setUp(KnowledgeBaseDocument knowledgeBase) {
    }
}
