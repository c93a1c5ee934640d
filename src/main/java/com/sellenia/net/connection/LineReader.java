package com.sellenia.net.connection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Simplest kind of reader, simply reads lines and passes them to the handlers.
 *  
 */
public class LineReader extends AbstractConnectionReader
{
    private BufferedReader reader;

    /**
     * Constructor
     * 
     * @param connection Connection
     */ 
    public LineReader(final Connection connection)
    {
        super(connection);
        setName("LineReader");
    }

    /**
     * Set input stream
     * 
     * @param input InputStream
     */
    protected void setInput(final InputStream input)
    {
        // Decodes with the platform default charset. A new reader per socket drops any unread text
        // buffered from the previous one.
        this.reader = new BufferedReader(new InputStreamReader(input));
    }
    
    /**
     * Read a line, returns null on end of stream
     * 
     * @return Object 
     * @exception Exception
     */
    protected Object doRead() throws Exception
    {
        // The null at end of stream is taken by the base class as a lost connection.
        return reader.readLine();
    }
}
