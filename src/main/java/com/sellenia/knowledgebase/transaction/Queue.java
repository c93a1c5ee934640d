package com.sellenia.knowledgebase.transaction;

/**
 * Queue to which operations may be added.
 */
public interface Queue {

	/**
	 * Add operation to the queue for scheduling. 
	 * 
	 * @param o Operation to schedule 
	 */
	public void add(Object o);
}
