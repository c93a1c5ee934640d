package com.sellenia.net.connection;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Simplest kind of writer, writes each object as a line of text.
 *  
 */
public class LineWriter extends BufferedConnectionWriter
{
    private PrintStream lineOutput;

    /**
     * Constructor for the object.
     * 
     * @param connection Connection
     */
    public LineWriter(final Connection connection)
    {
        super(connection);
        setName("LineWriter");
    }

    /**
     * Is output ready for writing?
     * 
     * @return boolean <code>true</code> if output is ready
     * 
     */
    protected boolean outputReady()
    {
        // A null output means there is no socket, so the writer thread waits instead of writing.
        return lineOutput != null;
    }

    /**
     * Set output channel for the writer.
     * 
     * @param output OutputStream
     */
    protected void setOutput(final OutputStream output)
    {
        if (output != null)
        {
            // A PrintStream does not throw IOException, so a failed send here does not reach
            // writeFailed.
            this.lineOutput = new PrintStream(output);
        }
        else
        {
            this.lineOutput = null;
        }
    }
    
    /** 
     * Do the actual writing
     * 
     * @param o Object
     */
    protected void doWrite(final Object o)
    {
        // println ends each line with the system line separator.
        lineOutput.println(o.toString());
    }
}
