package com.sellenia.knowledgebase;

/**
 * AtomicFact.forEachAtomicFact returns this result unchanged, so returning false stops the
 * processing.
 */
public interface FactOperation {
	/**
	 * Performs the same operation on the specified <tt>fact</tt>. When the
	 * method returns <tt>false</tt> the process is aborted (interrupted).
	 *
	 * @param fact fact on which the operation is performed.
	 * @return TRUE if processing of facts should be
	 *         continued.
	 */

	boolean perform(Fact fact);
}
