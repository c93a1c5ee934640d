package com.sellenia.knowledgebase;

/**
 * A rejected fact is skipped by Assignment.iterate and by forEachChain.
 */
public interface FactPredicate {

	/**
	 * Evaluates specified <tt>fact</tt>.
	 * 
	 * @param fact fact to evaluate.
	 * @return <tt>true</tt> if predicate evaluates to true
	 *         for the specified fact.
	 */
	boolean evaluate(Fact fact);
	
}
