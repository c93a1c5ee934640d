package com.sellenia.net.session;

import java.nio.ByteBuffer;

/**
 * A simple interface for handling ByteBuffer objects.
 */
public interface ByteBufferHandler {

    /**
     * A null src signals end of data; AbstractChannelSession.doClose passes null when the session
     * closes.
     */
    public void handle(ByteBuffer src);
    
}
