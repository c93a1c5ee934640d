package com.sellenia.knowledgebase;

/**
 * A multi dimensional data object, sometimes called array or vector. It
 * may be sorted and accessed in each of its dimensions.
 */
public interface MultiDimensional {

	/**
	 * Returns dimensionality of this assignment.
	 *
	 * @return dimensionality of this assignment.
	 *
	 * @see #valueAvailable(int)
	 */
	int getDimensions();

	/**
	 * Returns a negative number, 0, or a positive number
	 * depending on whether this facts view are smaller, equal,
	 * or larger than the specified <tt>factView</tt> in matter
	 * of their dimension number
	 * specified by <tt>dimension</tt>.
	 *
	 * @param factView factView to compare.
	 * @param dimension dimension number.
	 *
	 * @return negative number if <tt>this</tt> fact is smaller,
	 *                 zero if both are equal or positive number if
	 *                 <tt>this</tt> fact is larger.
	 */
	int compareTo(MultiDimensional factView, int dimension);

	/**
	 * Returns true if dimension has valid value for this fact.
	 *
	 * @param dimension the dimension number.
	 * @return true if dimension has valid value for this fact.
	 */
	boolean valueAvailable (int dimension);
	
	/**
	 * Get <i>(double)</i> value in a dimension.
	 * @param index the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @return result of operation
	 */	
	double getDoubleValue(int index);
	
	/**
	 * Sets <i>(double)</i> value <tt>val</tt> in a dimension with number
	 * <tt>dimension</tt>.
	 *
	 * @param dimension the dimension number.
	 * @param val the value to set in specified dimension.
	 */
	void setDoubleValue(int dimension, double val);
	
	/**
	 * Get <i>(int)</i> value in a dimension.
	 * @param index the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @return result of operation
	 */	
	int getIntValue(int index);
	
	/**
	 * Sets <i>(int)</i> value in a dimension.
	 * @param dimension the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @param val the value to set in specified dimension.
	 */	
	void setIntValue (int dimension, int val);
	
	/**
	 * Get <i>(long)</i> value in a dimension.
	 * @param index the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @return result of operation
	 */	
	long getLongValue(int index);
	
	/**
	 * Sets <i>(long)</i> value in a dimension.
	 * @param dimension the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @param val the value to set in specified dimension.
	 */	
	void setLongValue (int dimension, long val);
	
	/**
	 * Get <i>(String)</i> value in a dimension.
	 * @param index the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @return result of operation
	 */	
	String getStringValue(int index);
	
	/**
	 * Sets <i>(String)</i> value in a dimension.
	 * @param dimension the dimension number (valid are <tt>0 to getDimensions()-1</tt>).
	 * @param val the value to set in specified dimension.
	 */	
	void setStringValue (int dimension, String val);

}
