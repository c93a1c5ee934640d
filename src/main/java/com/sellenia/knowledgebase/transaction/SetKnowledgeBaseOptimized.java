/*
 * Knowledge base operation that, when performed, sets the knowledge base's optimized flag to the
 * value given at construction.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;

/**
 * 
 * @hidden
 */
public class SetKnowledgeBaseOptimized implements KnowledgeBaseOperation {
	
	private boolean optimized;

	public SetKnowledgeBaseOptimized(boolean optimized) {
		this.optimized = optimized;
	}
	
	public void perform(KnowledgeBase knowledgeBase,
			KnowledgeBaseTransaction transaction) {
		knowledgeBase.setOptimized(optimized);
	}

}
