package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueProjection;

/**
 * Projects the value of a single dimension and passes the other values through.
 */
public class SingleValueTransformer implements TupleTransformer
{
	private int index;
	
	private ValueProjection projection;
	
	public SingleValueTransformer(int index, ValueProjection projection)
	{
		this.index = index;
		this.projection = projection;
	}
	
	@Override
	public Value getValue(Tuple tuple, int index)
	{
		Value value = tuple.getValue(index);
		// Only the column equal to the field index is projected; with index 2, column 2 is
		// projected and column 0 passes through unchanged.
		return this.index == index ? projection.project(value) : value;
	}
}
