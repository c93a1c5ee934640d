/*
 * Declares a boolean test evaluated against a whole knowledge base.
 */
package com.sellenia.knowledgebase;

public interface KnowledgeBasePredicate {
	
	public boolean evaluate(KnowledgeBase kb);

}
