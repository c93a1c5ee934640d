package com.sellenia.net.util;

import com.sellenia.net.session.ByteBufferHandler;

import java.nio.ByteBuffer;

/**
 * Passes every buffer (and the null end of stream) to each of its handlers
 * in array order. All but the last handler must leave the buffer unconsumed.
 */
public class CompositeByteBufferHandler implements ByteBufferHandler {

    private ByteBufferHandler[] handlers;

    public CompositeByteBufferHandler(ByteBufferHandler[] handlers) {
        this.handlers = handlers;
    }

    public void handle(ByteBuffer src) {
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].handle(src);
        }
    }
}
