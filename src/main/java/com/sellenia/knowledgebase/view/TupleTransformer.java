package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;

/**
 * Derives a new value of the tuple.
 */
public interface TupleTransformer {
	/**
	 * Returns a new value of the tuple at index.
	 */
	public Value getValue(Tuple tuple, int index);
}
