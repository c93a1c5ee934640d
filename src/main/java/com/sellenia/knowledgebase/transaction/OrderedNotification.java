package com.sellenia.knowledgebase.transaction;

/**
 * Ordered notification.
 */
public abstract class OrderedNotification implements Notification {

	/**
	 * The value stays -1 until setOrderNumber is called.
	 */
	long orderNumber = -1;
	
	/**
	 * Set number indicating order of this notification. 
	 */
	public void setOrderNumber(long orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	/**
	 * Get number indicating order of this notification. 
	 */
	public long getOrderNumber() {
		return orderNumber;
	}
	
}
