package com.sellenia.net.connection;

/**
 * This is and interface for an object, 
 * that is used by the class Connection
 * to write socket information and there for maintain a connection.. 
 * The connection class lifecycle is as following:
 * <ol>
 * <li>The constructor
 * <li>The initialize method, where the associated connection is given
 * <li>The startWriting method, which starts the thread for writing objects
 * </ol> 
 * After methods have been called, these methods may be freely used later on:
 * <ul>
 * <li>write method, telling what objects should be written to the socket.
 * <li>stopWriting method, stopping the thread's operation.
 * <li>clearBuffer method, clearing currently active buffers connected with this object.
 * </ul>
 * When connection is to be removed, the kill method has to be used, because 
 * the thread is forked during the startWriting method.
 *  
 */
public interface ConnectionWriter
{

    /**
     * This method is used to initialize the writer with
     * the Connection object.  It is called to set the 
     * socket output objects for the writer.
     * 
     * @param connection Connection object that this class "belongs" to.  
     *                   Hint: you can pass an reference to this class's container object.
     */
	public void initialize(final Connection connection);

	/**
     * Writes object to the object's thread.
     * 
     * As many objects as needed can be added to the write buffer.
     * 
     * @param o Object to be written.
     */
    public void write(final Object o);
    
    /**
     * Used to start or re-start the objects write operation.  This is typically implemented
     * so that the doWrite -method is explicitly allowed to be called again.
     */    
    public void startWriting();
	
	/**
     * Used to stop the objects current write operation.  This is typically implemented
     * so that the doWrite -method is explicitly prevented from being called.
     */
    public void stopWriting();
	
	
    /**
     * How many objects are in this objects buffer waiting
     * to be written to the socket?
     * 
     * @return Number of objects currently stored.
     *
     */
    public int getQueueLength();
	
	/** 
     * If there is some buffering going on, this method is used clear the buffers and reset the 
     * status to default.
     */    
    public void clearBuffer();
    
	/**
	 * Method used by connection to terminate the write thread.
	 */
	public void kill();
}
