/*
 * Base node reader that pulls raw bytes from a readable channel in chunks, reusing one buffer for
 * every read. read clears the buffer, fills it from the channel, adds the count to the running
 * total and flips the buffer for the subclass to consume. Once the channel reports end of stream,
 * it returns null and keeps returning null. Reading a whole object delegates to readNode.
 */
package com.sellenia.io.nio;

import com.sellenia.io.Context;
import com.sellenia.io.NodeReader;
import com.sellenia.net.util.ByteBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.apache.log4j.Logger;

public abstract class AbstractByteChannelReader 
    extends NodeReader 
    implements ByteChannelObjectReader
{
    protected ReadableByteChannel channel;
    /**
     * Read only once, when byteBuffer is initialized, so assigning it later in a subclass
     * constructor does not resize the buffer.
     */
    protected int BUFFER_SIZE = 512;
    
    private ByteBuffer byteBuffer = ByteBufferAllocator.allocate(BUFFER_SIZE);
    private long bytesRead;
    // set once the channel has reported end of stream
    private boolean endOfFile = false;
    
    protected static Logger logger = Logger.getLogger("com.sellenia.io.reader");
    
    public AbstractByteChannelReader(Context context, 
                                     ReadableByteChannel willChannel) 
    {
        super(context);
        channel = willChannel;
        bytesRead = 0L;
    }    

    /**
     * Swapping channels resets neither bytesRead nor the end-of-stream flag.
     */
    public void setChannel(ReadableByteChannel willChannel) {
        channel = willChannel;
    }

    public long getBytesRead() {
        return bytesRead;
    }
    
    /** Trivial implementation, always zero. Not abstract, so that 
     * readers not concerned about this don't need to implement it.
     */
    public int findObjectBegin() throws Exception {
        return 0;
    }
    
    public void resetBytesRead() {
        bytesRead = 0;
    }
    
    public Object readNextObject() throws Exception {
        return readNode();
    }

    protected ByteBuffer read() throws IOException {
        if (endOfFile) {
            // After end of stream has been recorded, the channel is not read again.
            return null;
        }

        // Each call returns the same buffer object, so the previous read's data is overwritten and
        // must be consumed first.
        byteBuffer.clear();
        int count = channel.read(byteBuffer);
        // A count of zero, which a non-blocking channel can return, is not treated as end of
        // stream; an empty flipped buffer is returned instead.
        if (count < 0) {
            logger.debug("AbstractByteChannelReader: EOF");
            endOfFile = true;
            return null;
        }
        bytesRead += count;
        
        byteBuffer.flip();
        logger.debug("AbstractByteChannelReader: "
                     + "read " + count + " bytes, total: " + bytesRead);               

        return byteBuffer;
    }

    public boolean isEOF() {
        return endOfFile;
    }
    
    /** This reader never keeps buffered data between reads. 
     */
    public boolean hasBufferedData() {
        return false;
    }
}
