/*
 * Pairs a separate readable channel and writable channel in one session; either can be replaced
 * later through the setters. It reports blocking I/O unless setBlocking(false) is called.
 */
package com.sellenia.net.session;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Default implementation for a ChannelSession with separate read and write 
 * channels (extending AbstractChannelSession).
 */
public class DefaultChannelSession
extends AbstractChannelSession {
    
    private ReadableByteChannel input;
    private WritableByteChannel output;
    /**
     * Starts true; only setBlocking changes it, and isBlocking reports it.
     */
    private boolean blocking = true;
    
    public DefaultChannelSession(String name, ReadableByteChannel input, 
    		WritableByteChannel output) {
    	super(name);
        this.input = input;
        this.output = output;
    }

    /* ChannelSession interface implementation */
    
    public WritableByteChannel getOutputChannel() {
        return output;
    }

    public ReadableByteChannel getInputChannel() {
        return input;
    }

    /**
     * Replacing a channel affects only later getter calls; callers already holding the old channel
     * keep using it.
     */
    public void setOutputChannel(WritableByteChannel output) {
        this.output = output;
    }

    public void setInputChannel(ReadableByteChannel input) {
        this.input = input;
    }
    
    public void setBlocking(boolean blocking) {
    	this.blocking = blocking;
    }
    
    public boolean isBlocking() {
    	return blocking;
    }

}
