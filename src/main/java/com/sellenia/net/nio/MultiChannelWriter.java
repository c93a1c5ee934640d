/*
 * Declares the service that writes a ByteBuffer to a given session, found under ROLE and returning
 * a boolean result.
 */
package com.sellenia.net.nio;

import com.sellenia.net.session.ChannelSession;

import java.nio.ByteBuffer;

/**
 *
 * <code>MultiChannelWriter</code>, handles multi-channel nio output.
 * 
 */
public interface MultiChannelWriter
{
    public static final String ROLE = MultiChannelWriter.class.getName();
    boolean write( ByteBuffer buffer, ChannelSession session );
}
