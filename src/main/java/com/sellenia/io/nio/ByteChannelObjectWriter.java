package com.sellenia.io.nio;

import java.nio.channels.WritableByteChannel;

/**
 * Writes objects to a {@link WritableByteChannel}.
 */
public interface ByteChannelObjectWriter {
    /** Reset writer to a new channel.
     */
    void setChannel(WritableByteChannel channel);
    
    /** Write an object to the channel.
     */
    void writeObject(Object object) throws Exception;
    
    /** Force buffered data to be written. */
    void flush() throws Exception;       
}
