/*
 * Uses one SocketChannel as both the input and the output of a non-blocking session, and tracks
 * socket counts in static monitors shared by all instances. The constructor counts one open socket
 * and one opened session. doClose() closes the channel and its socket and updates the counters
 * before the base class runs the close actions.
 */
package com.sellenia.net.session;

import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.monitor.WatchDog;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.log4j.Logger;

/**
 * Channel session implementation which uses one SocketChannel for
 * both reading and writing.
 */
public class SocketChannelSession
extends AbstractChannelSession {
	private SocketChannel socketChannel;
	
	private static OperationsPerSecondWatch socketsOpened = 
		new OperationsPerSecondWatch("NIO: sessions opened/sec", 0, 10, 10, 2000);
	private static OperationsPerSecondWatch socketsClosed =
		new OperationsPerSecondWatch("NIO: sessions closed/sec", 0, 10, 10, 2000);
	private static WatchDog openSockets = 
		new WatchDog("NIO: open sockets", 0, 10, 10, 2000);
	private static Logger logger = Logger.getLogger("com.sellenia.net.nio");
	
	public SocketChannelSession(SocketChannel socketChannel, String name) {
		super(name);
		
		this.socketChannel = socketChannel;

		openSockets.updateValue(1);
		socketsOpened.addOperation();
	}
	
    /* ChannelSession interface implementation */
    
    public WritableByteChannel getOutputChannel() {
        return socketChannel;
    }

    public ReadableByteChannel getInputChannel() {
        return socketChannel;
    }

    public SocketChannel getSocketChannel() {
    	return socketChannel;
    }

    protected void doClose() {
    	// Checked before super.doClose() clears the open flag, so the socket is closed and the
    	// counters are updated only while the session still reports open.
    	if (isOpen()) {
	    	try {
	    		if (logger.isDebugEnabled())
	    			logger.debug("Closing session " + getName() + " socket");
	    		socketChannel.close();
	    		// The counters change only after socketChannel.close() returns. If it throws, the
	    		// counter updates and the socket-level close are skipped, and the base close still
	    		// runs.
	    		openSockets.updateValue(-1);
	    		socketsClosed.addOperation(1);
	    		
	    		// Also close the socket on the java.net.Socket level
	    		socketChannel.socket().close();
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
		super.doClose();
    }
    
    public boolean isBlocking() {
    	return false;
    }
    
}
