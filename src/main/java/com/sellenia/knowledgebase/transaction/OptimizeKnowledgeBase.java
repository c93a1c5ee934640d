package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;

/**
 * 
 * @hidden
 */
public class OptimizeKnowledgeBase implements KnowledgeBaseOperation {
	
	/**
	 * A negative value means no time limit, and the argument-free optimize is used.
	 */
	private int maxTime = -1;
	private boolean fullOptimizing;
	
	/**
	 * Create optimization operation that optimizes dynamically. 
	 */
	public OptimizeKnowledgeBase(){
		this(-1);
	}
	
	
	/**
	 * Creates optimization operation and defines whether it resets whole KB or not. 
	 */
	public OptimizeKnowledgeBase(boolean fullOptimizing) {
		this.fullOptimizing = fullOptimizing;
	}
	
	/**
	 * Create an optimization operation.
	 * 
	 * @param maxTime Maximum time to optimize 
	 */
	public OptimizeKnowledgeBase(int maxTime) {
		this.maxTime = maxTime;
		this.fullOptimizing = false;
	}

	public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
		// Clearing the optimized flag first makes the following pass treat the whole knowledge
		// base as unoptimized.
		if (fullOptimizing)
			knowledgeBase.setOptimized(false);
			
		if (maxTime < 0) {
			knowledgeBase.optimize();
		} else {
			knowledgeBase.optimize(maxTime);
		}
	}
	
}
