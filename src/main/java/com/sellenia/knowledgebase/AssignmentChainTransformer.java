/*
 * Declares a single method that maps an assignment chain to another chain.
 */
package com.sellenia.knowledgebase;

public interface AssignmentChainTransformer {
	AssignmentChain transform(AssignmentChain chain);
}
