package com.sellenia.net.connection;

/**
 * This is and interface for an object, 
 * that need can be used with the connection class
 * for reading information from a socket. 
 * The connection class lifecycle is as following:
 * <ol>
 * <li>The constructor
 * <li>The initialize method, where the associated connection is given
 * <li>The startReading method, which starts reading the connection.
 * </ol> 
 * After methods have been called, these methods may be freely used later on:
 * <ul>
 * <li>stopReading method, stopping the thread's operation.
 * <li>addHandler and removeHandler method, for adding objects to the listeners.
 * <li>clearBuffer method, clearing currently active buffer.
 * </ul>
 * When connection is to be removed, the kill method has to be used, because 
 * the thread is forked during the startReading method. 
 *  
 */
public interface ConnectionReader
{
    
    /**
     * This method is used to initialize the reader with
     * the Connection object.  It is called to set the associated socket of the
     * associated Connection.
     * 
     * @param connection Connection object that this class "belongs" to.  
     *                   Hint: you can pass an reference to this class's container object.
     */
    public void initialize(Connection connection);

    /**
     * Adds DataHandler to the list of registered handlers.
     * 
     * @param handler DataHandler that should be added to the objects
     * list of registered DataHandlers.  
     */
    public void addHandler(final DataHandler handler);

    /**
     * Removes DataHandler from the list of registered handlers
     * 
     * @param handler DataHandler that should be removed from the objects
     * list of registered DataHandlers.
     */
    public void removeHandler(final DataHandler handler);

    /**
     * Starts reading from the socket, until read fails.
     * Reading goes on asynchronously until stopReading is called.
     */
    public void startReading();

    /**
     * Used to stop the objects current read operation.
     */
    public void stopReading();
    
    /** 
     * When buffers are used or the algorithm maintains changing 
     * status, this method is used clear the buffers and reset the status to default.
     * 
     * This includes all buffers that apply to implemented reader object, 
     * not just the actual read buffer.
     */
    public void clearBuffer();

    /**
     * Method used to terminate the read thread.
     */    
    public void kill();  
}
