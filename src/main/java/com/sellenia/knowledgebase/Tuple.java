package com.sellenia.knowledgebase;

/**
 * A row of a KnowledgeBaseView. getValue and setValue take a column index from 0 to size()-1; note
 * that setValue takes the value first and the index second.
 */
public interface Tuple extends MultiDimensional {

	/**
	 * Returns the number of values in this tuple.
	 *
	 * @return number of values in this tuple.
	 */
	int size();

	/**
	 * Returns a reference to value in column <tt>index</tt> within this tuple.
	 *
	 * @param index column in which the value resides.
	 *
	 * @return value reference to value in column <tt>index</tt> within this
	 *               tuple.
	 */
	Value getValue(int index);

	/**
	 * Replaces the value at position <tt>index</tt> within the tuple by
	 * specified <tt>value</tt>.
	 *
	 * @param value the value to set.
	 * @param index the column in which the value is set.
	 */
	void setValue(Value value, int index);

}
