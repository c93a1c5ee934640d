/*
 * Callbacks named for the moments before a knowledge base is cleared and after one is delivered.
 */
package com.sellenia.knowledgebase.provider;

public interface KnowledgeBaseProviderListener
{
    public void aboutToClearKnowledgeBase();
    public void knowledgeBaseDelivered();

}
