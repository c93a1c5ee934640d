package com.sellenia.net.connection;

/**
 * Observe connection state
 */
public interface ConnectionObserver
{
    /**
     * This method is called whenever a connection fails.
     * 
     * @param connection Connection connection to be observed
     * @param mode the mode of failure
     * @param exception exception 
     */
    public void connectionFailure(
        Connection connection,
        int mode,
        Exception exception);

    /**
     * This method is called whenever a connection is open.
     * 
     * @param connection Connection connection to be observed
     */
    public void connectionOpen(Connection connection);
    
    /**
     * This method is called whenever a connection is closed.
     * 
     * @param connection Connection connection to be observed
     */
    public void connectionClosed(Connection connection);
    
}
