package com.sellenia.net.connection;

import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This class implements a writer object, that holds objects temporarily 
 * in a buffer. This way, the clients of the class can just keep always 
 * adding objects to the writer and system itself takes care of actually 
 * sending the objects to a server when the server is available.
 * 
 * To use the objects created in the class, the user needs to call the following
 * methods in this order:
 * <ol>
 * <li>constructor
 * <li>The initialize method.
 * <li>startWriting method.
 * </ol>
 * After methods have been called, these methods may be freely used later on:
 * <ul>
 * <li>write-method for adding objects to be written.
 * <li>stopWriting stopping the thread or startWriting, returning thread to normal state.
 * <li>clearBuffer method, clearing currently active buffer.
 * </ul>
 * When interface is to be removed, the kill method has to be used, otherwise 
 * the object will live on. This is required, as thread is forked during the startWriting method.
 *  
 */
public abstract class BufferedConnectionWriter
    extends Thread
    implements ConnectionWriter
{
    private Connection connection;
    private LinkedList buffer;
    private boolean active;
    private boolean alive;
    /**
     * By default, data written while the writer is stopped is queued and sent after the next
     * startWriting.
     */
    private boolean discardDataWhenNotConnected = false;
    /**
     * Stays null until the first startWriting, so it also marks whether the thread has been
     * started.
     */
    private Object lock;
    
    protected static Logger logger = 
       Logger.getLogger("com.sellenia.net.connection");
    
    /**
     * Constructor for the class
     * 
     * @param connection Connection to which the writer will use to write to the socket.
     */
    public BufferedConnectionWriter(final Connection connection)
    {
        super("ConnectionWriter");
        this.connection = connection;
        buffer = new LinkedList();
        active = false;
        alive = false;
        lock = null;
    }

    /** Override this method to return true
     * when the output channel is ready to write
     * to
     */     
    abstract protected boolean outputReady();
    
    /**
     * Override this method to set the output of the created object. 
     * Set the socket object to the instance, so that it can then 
     * write there. 
     * 
     * Note: this is called from initialize while holding the lock on the buffer.
     * 
     * @param output OutputStream object that is associated with the socket.
     */
    abstract protected void setOutput(OutputStream output);

    /**
     * This method should be overridden to provide the functionality of the 
     * writer.  It is used to actually write an object to the output stream of the socket.
     * It is called constantly within a while loop as long as there is objects to be written,
     * and it has not been terminated.
     * The method is only called when both the thread and the output channel are active.
     * @see BufferedConnectionWriter#outputReady()
     * 
     * Note: the method does NOT needs to be synchronized, as the calls can be expected to 
     *       be single-threaded.
     *  
     * @param o Object that is to be written to the output stream of the socket..
     */
    abstract protected void doWrite(final Object o);

    /**
     * Sets flag for discarding all data when the connection is not
     * open
     */
    public void discardDataWhenNotConnected() {
        discardDataWhenNotConnected = true;
    }

	
    /**
     * Sets flag for buffering all data even when the connection is
     * not open.
     */
    public void bufferDataWhenNotConnected() {
        discardDataWhenNotConnected = false;
    }

    /**
     * This method is used to initialize the connection with
     * the Connection object.  It is called to set the associated socket of the object.
     * 
     * Note: This method is synchronized.
     * 
     * @param connection Connection object that this class "belongs" to.  
     *                   Hint: you can pass an reference to this class's container object.
     */
    public void initialize(final Connection connection)
    {
        synchronized (buffer)
        {
            this.connection = connection;
            // The output is replaced while the buffer lock is held, so run never checks
            // outputReady while the stream is half set.
            setOutput(connection.getOutputStream());
            // Notify in case a thread was waiting for
            // us to get the output
            buffer.notify();
        }
    }

    /**
     * Writes object to the objects buffer. The object is sent to the socket only
     * after startWriting is called.
     * 
     * Note: This method is synchronized.
     * 
     * @param o Object to be stored in the buffer.
     */
    public void write(final Object o)
    {
        synchronized (buffer)
        {
            // Data is dropped only while stopped with the discard flag on. Otherwise it is queued,
            // even before the first startWriting.
            if (!active && discardDataWhenNotConnected) {
                if(logger.isDebugEnabled()) logger.debug("Discarding data: "+o+" because the connection is down");
            } else {
                buffer.addLast(o);
                // Wakes the writer thread if it is waiting on an empty buffer.
                buffer.notify();
            }
        }
    }

    /**
     * This should be called to start writing the buffer to the socket.
     * The writer thread is started or woken up during this method.
     * 
     */
    public void startWriting()
    {
        if(logger.isDebugEnabled()) logger.debug("BufferedConnectionWriter.startWriting");
        // Set before starting or waking the thread, so the woken loop sees it as true.
        active = true;
        // A Thread can be started only once, so later calls wake the parked thread instead.
        if (lock == null)
        {
            lock = new Object();
            super.start();
        }
        else
        {
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * This should be called to stop writing objects to the socket.
     * The writer thread is interrupted, and the buffer is cleared
     * if data is to be discarded when not connected.
     * 
     */
    public void stopWriting()
    {
        if(logger.isDebugEnabled()) logger.debug("BufferedConnectionWriter.stopWriting");
        active = false;
        // Interrupt an IO operation in case it's in one.
        super.interrupt();
        // With discarding on, anything still queued is thrown away at stop, not sent after
        // reconnecting.
        if (discardDataWhenNotConnected) {
            clearBuffer();
        }
    }

    public void kill()
    {
        if (alive)
        {
            alive = false;
            stopWriting();
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }
    
    /**
     * How many objects are in this objects buffer waiting
     * to be written to the socket?
     * 
     * @return Number of objects currently stored.
     *
     */
    public int getQueueLength()
    {
        // Read without the buffer lock, so the count may be stale by the time the caller uses it.
        return buffer.size();
    }

    /**
     * Empty object's buffer.
     * 
     * Note: This method is synchronized.
     * 
     */
    public void clearBuffer()
    {
        synchronized (buffer)
        {
            // Trash anything in the queue
            buffer.clear();
        }
    }

    /**
     * This method works as the runnable of the thread, see java.lang.Thread for more detail.
     * The thread is started by the startWriting method.
     * 
     * It sends the objects in the buffer to the output stream of the socket, calling 
     * the doWrite method one at a time, and waits when the buffer is empty.
     * 
     * Note: This initial part of method is NOT synchronized.  Synchronizations are done only when removing 
     *       objects from the list.
     * 
     */
    public void run()
    {
        alive = true;
        while (alive)
        {
            try
            {
                // Normally we just write all objects from the buffer
                // and then wait for more
                while (active)
                {
                    Object o;
                    synchronized (buffer)
                    {
                        // Waits until there is data and an output. After any wakeup, continue
                        // re-checks active, so a stop that comes during the wait ends the loop.
                        if (buffer.isEmpty() || !outputReady())
                        {
                            buffer.wait();
                            continue;
                        }
                        // Get object to write
                        o = buffer.removeFirst();
                    }
                    // Checked again outside the lock. If the output went away meanwhile, the
                    // object already taken is neither written nor put back.
                    if (outputReady())
                    {
                        // Written outside the buffer lock, so callers of write are not blocked by
                        // socket I/O.
                        doWrite(o);
                    }
                }
            }
            catch (InterruptedException ie1)
            {
                // If we were interrupted, we don't really have to do anything
            }
            catch (Exception e)
            {
                // Cleared before reporting, so the thread parks below until the next startWriting.
                active = false;
                connection.writeFailed(e);
            }
            if (alive)
            {
                synchronized (lock)
                {
                    try
                    {
                        // A loop, so a spurious wakeup leaves the thread parked until it is
                        // started again or killed.
                        while (alive && !active)
                        {
                            lock.wait();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
        }
    }
}
