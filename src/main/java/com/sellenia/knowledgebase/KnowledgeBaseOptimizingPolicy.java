package com.sellenia.knowledgebase;

/**
 * Knowledge base optimization policy can be used for controlling wheather,
 * when and how the knowledge base is optimized.
 */
public interface KnowledgeBaseOptimizingPolicy {
    
	/**
	 * Invoked for the specified knowledge base whenever it is determined
	 * that optimization is needed.
	 * 
	 * @param domain knowledge base which needs optimization.
	 */
	void optimizingNeeded(KnowledgeBase domain);
}
