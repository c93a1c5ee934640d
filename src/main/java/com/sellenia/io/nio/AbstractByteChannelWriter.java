/*
 * Base node writer that gathers encoded bytes in a buffer and sends them to a writable channel on
 * flush. Single bytes and byte blocks are appended, and a flush is forced when they would not fit.
 * A block larger than the buffer gets a new buffer rounded up to the next multiple of
 * INITIAL_CAPACITY. writeObject hands the object to the inherited write.
 */
package com.sellenia.io.nio;

import com.sellenia.io.Context;
import com.sellenia.io.NodeWriter;
import com.sellenia.io.NodeWriterException;
import com.sellenia.net.util.ByteBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public abstract class AbstractByteChannelWriter 
    extends NodeWriter 
    implements ByteChannelObjectWriter
{
    protected WritableByteChannel channel;
    protected ByteBuffer buffer;
    /**
     * Adds the bytes handed to the channel in flush, not a count reported back by the channel.
     */
    protected long writtenBytes = 0;

    public static final int INITIAL_CAPACITY = 1024;

    protected AbstractByteChannelWriter(Context context,
                                        WritableByteChannel willChannel) 
    {
        super(context);
        channel = willChannel;
        buffer = ByteBufferAllocator.allocate(INITIAL_CAPACITY);
    }

    public void setChannel(WritableByteChannel willChannel) {
        channel = willChannel;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }
    
    public void writeObject(Object object) throws Exception {
        super.write(object);
    }

    protected void doWrite(int oneByte) throws NodeWriterException {
        // force if there is no more room
        if (buffer.remaining() < 1) {
            flush();
        }
        byte bite = (byte)oneByte;
        buffer.put(bite);            
    }

    protected void doWrite(ByteBuffer bytes) throws NodeWriterException {
        // Because of the rewind, the whole block from index 0 to its limit is copied, whatever
        // position the caller left it at.
        bytes.rewind();
        int count = bytes.remaining();

        // flush if more room is needed
        if (count > buffer.remaining()) {
            flush();
            // reallocate large buffer
            if (count > buffer.capacity()) {
                // For example, 2500 bytes gives (2500 / 1024 + 1) * 1024 = 3072, and an exact
                // multiple such as 2048 also gives 3072.
                int newCapacity = ((count / INITIAL_CAPACITY) + 1) 
                    * INITIAL_CAPACITY;
                buffer = ByteBufferAllocator.allocate(newCapacity);
            }
        }
        buffer.put(bytes);
    }

    public void flush() throws NodeWriterException {
        try {
            // An empty buffer leaves the channel untouched.
            if (buffer.position() > 0) {
                buffer.flip();
                writtenBytes += buffer.remaining();
                channel.write(buffer);
                // A fresh buffer replaces the one just sent, so a buffer that grew drops back to
                // INITIAL_CAPACITY after each flush.
                buffer = ByteBufferAllocator.allocate(INITIAL_CAPACITY);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new NodeWriterException(e.getMessage());
        }
    }
}
