package com.sellenia.knowledgebase;

/**
 * Lowest level feature iteration structure.
 */
public class FactItinerary {

	/**
	 * Holds the chain built so far; it is null after the default constructor.
	 */
	private AssignmentChain chain;
	
	public FactItinerary() {
		chain = null;
	}
	
	/**
	 * Constructs a new feature state using specified chain to hold.
	 * 
	 * @param chain assignment chain.
	 */
	public FactItinerary(AssignmentChain chain) {
		this.chain = chain;
	}
	
	/**
	 * Returns AND/OR feature chain.
	 * 
	 * @return AND/OR feature chain.
	 */
	public AssignmentChain getChain() {
		return chain;
	}
	
	/**
	 * Sets AND/OR feature chain.
	 * 
	 * @param chain chain to set.
	 */
	public void setChain(AssignmentChain chain) {
		this.chain = chain;
	}

}
