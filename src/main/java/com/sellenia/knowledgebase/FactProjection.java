package com.sellenia.knowledgebase;

/**
 * Projections are used when views are created. A projection converts a fact
 * or assignment chain into a multi-dimensional object, which is used by the
 * knowledge base view.
 */
public interface FactProjection {

	/**
	 * Converts a given fact to a valid MultiDimensional object.
	 * 
	 * @param fact the fact to convert.
	 * @return Multi-dimensional fact or null if projection is not possible.
	 */
	MultiDimensional project(Fact fact);
	
	/**
	 * Converts a given assignment chain to a valid MultiDimensional object.
	 * 
	 * @param chain the assignment chain to convert.
	 * @return Multi-dimensional fact or null if projection is not possible.
	 */
	MultiDimensional project(AssignmentChain chain);
	
}
