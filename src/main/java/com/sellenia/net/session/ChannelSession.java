package com.sellenia.net.session;

import com.sellenia.memory.Index;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.collections.Closure;

/**
 * Network communication session that reads from and writes to byte channels.
 */
public interface ChannelSession 
extends Index {
	
    /**
     * Name of the session as used in log messages; it can be changed later with setName.
     */
    public String getName();
    
    /**
     * Set a new name for this session.
     */
    public void setName(String newName);

    /**
     * Get the channel to write to this session.
     * @return session's output channel, or null if it doesn't have one.
     */
    public WritableByteChannel getOutputChannel();
    
    /**
     * Get the channel for reading from this channel.
     * @return session's input channel, or null if it doesn't have one.
     */
    public ReadableByteChannel getInputChannel();
    
    /**
     * @return Object that handles buffers written to the session.
     */
    public ByteBufferHandler getBufferHandler();
    
    /**
     * Set object to handle buffers written to the session.
     */
    public void setBufferHandler(ByteBufferHandler handler);

    /** 
     * Set session guard which guards that any protocol commands running
     * under this session are finished before closing the session.
     */
    public void setSessionGuard(SessionGuard sessionGuard);
    
    /**
     * Add a close action that is called when this session is closed.
     */
    public void addCloseAction(Closure closure);
    
    /**
     * Remove one of close actions previously added with addCloseAction().
     */
    public void removeCloseAction(Closure closure);
    
    /**
     * Set the start time of the session.
     */
    public void setStartTime(long startTime);
    
    /**
     * Get the start time of the session.
     */
    public long getStartTime();
    
    /**
     * Set the time when something was last read from the session.
     */
    public void setLastReadTime(long readTime);
    
    /**
     * Get the time when something was last read from the session.
     */
    public long getLastReadTime();
    
    /**
     * Set the time when something was last written to the session.
     */
    public void setLastWriteTime(long writeTime);
    
    /**
     * Get the time when something was last written to the session.
     */
    public long getLastWriteTime();
    
    /**
     * Set the read timeout for the session.
     */
     public void setReadTimeout(int readTimeout);
    
    /**
     * Get the read timeout for the session.
     */
    public int getReadTimeout();
    
    /**
     * Close a channel session. If a session guard is set, the session
     * is closed when the guard allows it.
     */
    public void close();

    /**
     * @return true if a channel session has not yet been closed.
     */
    public boolean isOpen();
    
    /**
     * A read-only session has no reply channel: ReadOnlySession sets this flag in its constructor
     * and returns null from getOutputChannel.
     */
    public void setReadOnly(boolean readOnly);
    public boolean isReadOnly();

    /**
     * @return true if the session has blocking I/O
     */
    public boolean isBlocking();
    
    /**
     * AbstractChannelSession reports true unless setOutputQueueLimited(false) is called.
     */
    public boolean isOutputQueueLimited();
    public void setOutputQueueLimited(boolean limited);
    
}
