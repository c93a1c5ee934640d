package com.sellenia.net.util;

import com.sellenia.net.session.ByteBufferHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

/**
 * Copies every handled buffer to a channel (e.g. a sniffer) without
 * consuming the buffer. The end of stream (null) is not forwarded.
 */
public class ByteBufferForwarder implements ByteBufferHandler {

    private static Logger logger = Logger.getLogger(ByteBufferForwarder.class);

    private WritableByteChannel target;

    public ByteBufferForwarder(WritableByteChannel target) {
        this.target = target;
    }

    public void handle(ByteBuffer src) {
        if (src != null) {
            try {
                target.write(src.duplicate());
            } catch (IOException e) {
                logger.warn("Forwarding a buffer failed", e);
            }
        }
    }
}
