package com.sellenia.knowledgebase.transaction;

/**
 * Operation for listener notifications. 
 */
public interface NotifyOperation {
	
	/**
	 * Start notifying listeners. 
	 */
	public void perform();
}
