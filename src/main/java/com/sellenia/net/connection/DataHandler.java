package com.sellenia.net.connection;

/**
 * Implement this in order to receive data read by a connection reader
 * 
 */
public interface DataHandler
{
    /**
     * This method is called by the reader whenever new data has been read
     * from the connection. 
     *  
     * @param o Object the object that has been read from the Connection object.
     */
    public void handleData(Object o);
}
