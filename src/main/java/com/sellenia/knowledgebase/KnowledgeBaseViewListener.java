/*
 * Receives tuple additions, removals and changes from a view; each change also carries the
 * previous values.
 */
package com.sellenia.knowledgebase;

public interface KnowledgeBaseViewListener {

	void tupleAdded(KnowledgeBaseView view, Tuple tuple);

	void tupleRemoved(KnowledgeBaseView view, Tuple tuple);

	void tupleChanged(KnowledgeBaseView view, Tuple tuple, Value oldValues[]);

}
