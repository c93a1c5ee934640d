/*
 * Wraps an InputStream as a readable channel for a session that has no output channel and is
 * marked read-only. Its start time is taken at construction. On close, the elapsed milliseconds
 * are added to a static AverageWatch shared by all instances.
 */
package com.sellenia.net.session;

import com.sellenia.monitor.AverageWatch;

import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * ChannelSession implementation which only has an InputStream. There
 * is no reply channel associated with this session
 */
public class ReadOnlySession 
extends AbstractChannelSession {
	
	private InputStream in;
	private ReadableByteChannel inChannel;
	static AverageWatch sessionTimeWatch = new AverageWatch(
        "YAX2/UDP: average packet handle time",
        0,
        500,
        500,
        2000);
	
	public ReadOnlySession(InputStream in, String name) {
		super(name, System.currentTimeMillis());
		this.in = in;
		inChannel = Channels.newChannel(in);
		// Set the session read only
		this.readOnly = true;
	}

    /* ChannelSession interface implementation */
    
    public WritableByteChannel getOutputChannel() {
        return null;
    }

    public ReadableByteChannel getInputChannel() {
        return inChannel;
    }

    public InputStream getInputStream() {
    	return in;
    }
    
    public boolean isBlocking() {
    	return true;
    }

	protected void doClose() {
		super.doClose();
		
		// stopTime was just set by super.doClose(), so a session started at 1000 and closed at
		// 1250 adds 250. A start time of 0 or less is skipped.
		if (startTime > 0) {
			int time = (int) (stopTime - startTime);
			sessionTimeWatch.addOperation(time);
		}
	}

}
