/*
 * Holds the state shared by channel sessions: the name, timing fields, read-only and output-queue
 * flags, a key/value memory and a list of close actions. Closing goes through close(), which
 * either defers to a SessionGuard or calls doClose() directly. doClose() flips the open flag, and
 * only on the first call signals end of data to the buffer handler with a null buffer and runs the
 * close actions. It then clears the memory and records the stop time. Subclasses supply the
 * channels and may extend doClose().
 */
package com.sellenia.net.session;

import com.sellenia.monitor.Spy;
import com.sellenia.util.collections.ConcurrentlyModifiableCollection;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.Closure;

/**
 * Default implementation for a ChannelSession.
 */
public abstract class AbstractChannelSession
implements ChannelSession {

    private String name;
    protected long startTime = 0;
    protected long stopTime = 0;
    protected long lastReadTime = 0;
    protected long lastWriteTime = 0;
    /**
     * Also serves as the lock guarding the open flag in doClose().
     */
    private ConcurrentlyModifiableCollection closeActions = 
    	new ConcurrentlyModifiableCollection();
    private boolean open = true;
    private ByteBufferHandler bufferHandler;
    private Map memory = new HashMap();
    /**
     * When set, close() hands the actual close to the guard instead of closing at once.
     */
    private SessionGuard sessionGuard = null;
    private int readTimeout = 0;
    
    protected boolean limitOutputQueue = true;
    
    protected boolean readOnly = false;

    
    protected AbstractChannelSession(String name) {
        this.name = name;
    }

    protected AbstractChannelSession(String name, long startTime) {
    	this.name = name;
    	this.startTime = startTime;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String newName) {
        name = newName;
    }

    public ByteBufferHandler getBufferHandler() { 
    	return bufferHandler;
    }
    
    public void setBufferHandler(ByteBufferHandler handler) {
    	bufferHandler = handler;
    }
    
    public void setSessionGuard(SessionGuard sessionGuard) {
    	this.sessionGuard = sessionGuard;
    }
    
    public void addCloseAction(Closure closure) {
    	closeActions.add(closure);
    }
    
    public void removeCloseAction(Closure closure) {
    	closeActions.remove(closure);
    }
 
    /**
     * Final so that every close passes through the guard check; subclasses override doClose()
     * instead.
     */
    public final void close() {
    	if (sessionGuard != null) {
    		sessionGuard.callWhenReadyToClose(this, new Runnable() {
    			public void run() {
    				doClose();
    			}
    		});
    	}
    	else {
    		doClose();
    	}
    }
    
    protected void doClose() {
        boolean wasOpen;
        
        // Reading and clearing the flag under one lock means only the first of several concurrent
        // callers sees wasOpen as true.
        synchronized (closeActions) {
            wasOpen = open;
            open = false;
        }

        // The end-of-data signal and the close actions run only on the first close; later calls
        // still clear the memory and overwrite stopTime.
        if (wasOpen) {
        	// Signal the end of data to the buffer handler
            ByteBufferHandler b = bufferHandler;
            if (b != null)
                b.handle(null);
        
            // Call close actions
            callCloseActions();
        }

        memory.clear();
        
        stopTime = System.currentTimeMillis();
    }
    
    public boolean isOpen() {
        return open;
    }

    public void setReadOnly(boolean readOnly) {
    	this.readOnly = readOnly;
    }
    
    public boolean isReadOnly() {
    	return readOnly;
    }
    
    public boolean isOutputQueueLimited() {
    	return limitOutputQueue;
    }
    
    public void setOutputQueueLimited(boolean limited) {
    	limitOutputQueue = limited;
    }
    
    public String toString() {
        return name;
    }

    protected void callCloseActions() {
    	// Each action receives this session. An exception from one action is printed and the
    	// remaining actions still run. Spy.enter and Spy.exit bracket each call with the action's
    	// class name.
    	closeActions.forEachElement(new Closure() {
    		public void execute(Object actionObj) {
    			Closure action = (Closure) actionObj;
	            int spyID = Spy.enter("AbstractChannelSession.callCloseActions", 
	            	action.getClass().getName());
	            try {
	                action.execute(AbstractChannelSession.this);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }
	            Spy.exit(spyID);
    		}
    	});
    }

    /* Indexing methods */
    public void bind(Object key, Object value) {
        // Every memory access locks the map itself, which makes bind, lookup and unbind each
        // atomic on its own.
        synchronized (memory) {
            memory.put(key, value);
        }
    }

    public Object lookup(Object key) {
        synchronized (memory) {
            return memory.get(key);
        }
    }

    public Object unbind(Object key) {
        synchronized(memory) {
            return memory.remove(key);
        }
    }
    
    /*
     * Session time methods
     */
    public void setStartTime(long startTime) {
    	this.startTime = startTime;
    }
    
    public long getStartTime() {
    	return startTime;
    }
    
    public void setLastReadTime(long readTime) {
    	lastReadTime = readTime;
    }
    
    public long getLastReadTime() {
    	return lastReadTime;
    }
    
    public void setLastWriteTime(long writeTime) {
    	lastWriteTime = writeTime;
    }
    
    public long getLastWriteTime() {
    	return lastWriteTime;
    }
    
    public void setReadTimeout(int readTimeout) {
    	this.readTimeout = readTimeout;
    }
    
    public int getReadTimeout() {
    	return readTimeout;
    }
}
