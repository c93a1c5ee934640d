/*
 * Passes one request's outcome from the thread that receives it to the thread waiting for it.
 * setReply or setError marks the holder ready and wakes a waiter in getReply or getError, and a
 * registered Closure is also handed the reply. Shared fields are read and written under the
 * holder's own monitor.
 */
package com.sellenia.database.remote;

import com.sellenia.database.DatabaseException;

import org.apache.commons.collections.Closure;

public class ReplyHolder {
    
    private int requestID;
    boolean ready;
    Object reply;
    String error;
    Closure callback;
	/**
	 * Static, so one wait limit of 120000 milliseconds, two minutes, applies to every holder.
	 */
	protected static int DBReplyHolderTimeout = 120 * 1000; 

    public ReplyHolder(int requestID) {
        this.requestID = requestID;
        this.reply = null;
		this.error = null;
        this.ready = false;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setReply(Object reply) {
		synchronized(this) {
			this.reply = reply;
			this.ready = true;
			this.notify();
			if(callback != null) callback.execute(reply);
		}
    }

	public void setError(String msg) {
		synchronized(this) {
			this.error = msg;
			this.ready = true;
			this.notify();
		}
	}

	public void setCallback(Closure callback) {
    	synchronized (this){
			this.callback = callback;
			// A callback registered after a non-null reply has arrived runs at once; setError
			// never calls it.
			if(this.reply != null) callback.execute(this.reply);
		}
	}
	
	public Object getReply() throws DatabaseException {
        synchronized (this) {
            while(!ready) {
                try {
                    // An interrupt is swallowed and the loop waits again with a fresh full
                    // timeout; otherwise returning without ready throws.
                    wait(DBReplyHolderTimeout);
                    if(!ready) {
						throw new DatabaseException("Database connection timeout (reply not received)");
					}
                } catch(InterruptedException ie) {
                }
            }
        }
        return reply;
    }
	public String getError() throws DatabaseException {
		synchronized (this) {
			while(!ready) {
				try {
					wait(DBReplyHolderTimeout);
					if(!ready) {
						throw new DatabaseException("Database connection timeout (reply not received)");
					}
				} catch(InterruptedException ie) {
				}
			}
		}
		return error;
	}
}
