package com.sellenia.knowledgebase;

/**
 * A false result is passed straight through by Assignment.forEachChain, which then returns false.
 */
public interface AssignmentChainOperation {

	/**
	 * Performs the same operation on <tt>chain</tt>. Should return
	 * <tt>false</tt> when processing of chains should be aborted.
	 * 
	 * @param chain the chain on which the operation is performed.
	 * @return <tt>true</tt> if processing of chains should be
	 *          continued.
	 */
	boolean perform(AssignmentChain chain);

}
