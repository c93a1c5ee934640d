package com.sellenia.knowledgebase;

/**
 * Used by KnowledgeBaseView.forEachTuple; returning false stops the iteration.
 */
public interface TupleOperation {

	/**
	 * Performs operation on specified <tt>tuple</tt>.
	 *
	 * @param tuple tuple to process.
	 *
	 * @return <tt>true</tt>, if processing of other tuples should be continued.
	 */
	boolean perform(Tuple tuple);

}
