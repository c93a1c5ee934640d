package com.sellenia.knowledgebase.transaction;

/**
 * Listener of transaction events. 
 * @hidden
 */
public interface TransactionEventListener {
	
	/**
	 * Method called when transaction event occurs. 
	 * 
	 * @param e Occured event 
	 */
	public void eventOccured(TransactionEvent e);
	
}
