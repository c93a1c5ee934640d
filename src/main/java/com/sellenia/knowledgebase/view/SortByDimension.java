/*
 * Orders tuples by one fixed dimension, using the tuple's own compareTo for that dimension.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;

import java.util.Comparator;

public class SortByDimension implements Comparator
{
	private int dimension;

	public SortByDimension(int dimension)
	{
		this.dimension = dimension;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Arguments that are not Tuples throw ClassCastException.
		return ((Tuple)o1).compareTo((Tuple)o2, dimension);
	}
}
