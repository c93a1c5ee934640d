/*
 * Builds a knowledge base view from a source object and a document.
 */
package com.sellenia.knowledgebase;

public interface KnowledgeBaseViewFactory {

	KnowledgeBaseView createView(Object source, KnowledgeBaseDocument document);

}
