package com.sellenia.net.util;

import com.sellenia.net.nio.MultiChannelWriter;
import com.sellenia.net.session.ChannelSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

/**
 * Channel that queues the written buffers to a session through a
 * MultiChannelWriter. Written buffers are handed over as such, so the caller
 * must not reuse them. Closing closes the output of the current session.
 */
public class ChannelSessionWriter implements WritableByteChannel {

    private static Logger logger = Logger.getLogger(ChannelSessionWriter.class);

    private ChannelSession session;
    private MultiChannelWriter writer;
    private WritableByteChannel sniffer;

    public ChannelSessionWriter(ChannelSession session, MultiChannelWriter writer) {
        this.session = session;
        this.writer = writer;
    }

    public void setSession(ChannelSession session) {
        this.session = session;
    }

    /**
     * Sets a channel that gets a copy of all written data.
     */
    public void setSniffer(WritableByteChannel sniffer) {
        this.sniffer = sniffer;
    }

    /**
     * @return the number of bytes queued, 0 if the session is closed
     */
    public int write(ByteBuffer src) {
        int count = src.remaining();
        ByteBuffer copy = src.duplicate();
        if (!writer.write(src, session)) {
            return 0;
        }
        if (sniffer != null) {
            try {
                sniffer.write(copy);
            } catch (IOException e) {
                logger.warn("Writing to the sniffer failed", e);
            }
        }
        return count;
    }

    public boolean isOpen() {
        return session != null && session.isOpen();
    }

    public void close() {
        writer.write(null, session);
    }
}
