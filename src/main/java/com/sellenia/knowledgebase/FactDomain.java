package com.sellenia.knowledgebase;

/**
 * Fact domain predicate.
 */
public interface FactDomain extends FactPredicate {

	/**
	 * Checks if both fact domains have elements in common.
	 * 
	 * @param domain the fact domain to check.
	 * @return <tt>true</tt> if both this and specified <tt>domain</tt> have
	 *          an element in common.
	 */
	boolean includes(FactDomain domain);
	
	/**
	 * Checks if this predicate contains an assignment chain.
	 * 
	 * @param chain the assignment chain to check.
	 * @return <tt>true</tt> if this domain contains an the chain
	 *                                                          as an element.
	 */
	boolean contains(AssignmentChain chain);

	/**
	 * Checks if this predicate contains a fact.
	 * 
	 * @param fact the fact to check.
	 * @return <tt>true</tt> if this domain contains an fact
	 *                                                          as an element.
	 */
	boolean contains(Fact fact);
	
	
	/**
	 * KnowledgeBase.getValueDomain takes the same pair of arguments, but with the variable first
	 * and the fact domain second.
	 */
	ValueDomain getValueDomain (Variable variable);

}
