package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Event to indicate creation of a unique value. 
 * @hidden
 */
public class UniqueValueCreated implements TransactionEvent {

	/**
	 * The value is set only in the constructor and is returned by getValue.
	 */
	protected UniqueValue value;
	
	/**
	 * Create the event. 
	 *  
	 * @param unique Unique value that was created 
	 */
	public UniqueValueCreated(UniqueValue unique) {
		this.value = unique;
	}
	
	/** 
	 * Get the value that was created. 
	 * 
	 * @return Created value 
	 */
	public UniqueValue getValue() {
		return value;
	}
	
}
