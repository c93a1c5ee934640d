package com.sellenia.io.nio;

import java.nio.channels.ReadableByteChannel;

/**
 * Reads objects from a {@link ReadableByteChannel}.
 */
public interface ByteChannelObjectReader {
    /** Reset a reader to a new channel. The context is assumed to 
     * stay the same between channels. 
     */
    public void setChannel(ReadableByteChannel channel);
    /**
     * Tells whether data is still held in the reader from an earlier read.
     * AbstractByteChannelReader always returns false.
     */
    public boolean hasBufferedData();

    /** Read a complete object. 
     */
    public Object readNextObject() throws Exception;

    /** Skip characters until a beginning of an object is found. 
     * @return the number of skipped bytes
     */
    public int findObjectBegin() throws Exception;
}
