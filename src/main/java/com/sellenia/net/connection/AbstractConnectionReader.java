package com.sellenia.net.connection;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This is an abstract base class, implementing the 
 * ConnectionReader interface.
 * In order to create reader for a new data format, the easiest way is 
 * to subclass from this class.
 * All subclasses must implement the doRead method, which should
 * read the data from the input stream.
 * 
 * To use this class, the creator must then
 * <ol>
 * <li>Create the object by using the constructor with the relevant Connection as a parameter.
 * <li>Call the initialize method, when the Connection is up and running again.
 * <li>Call the startReading method, after it has all relevant DataHandlers created.
 * <li>Maybe call the stopReading or clear buffer, when the Connection loses connection.
 * </ol>
 *
 */
abstract public class AbstractConnectionReader extends Thread implements ConnectionReader
{
    /**
     * Set only by startReading and stopReading; the run loop reads it to decide whether to keep
     * calling doRead.
     */
    private Connection connection;
    private LinkedList handlers;
    private boolean active;
    /**
     * Stays null until the first startReading, so it also marks whether the thread has been
     * started.
     */
    private Object lock;
    /**
     * Set to true only by run, so kill does nothing before the thread has actually begun.
     */
    private boolean alive;
    
    protected static Logger logger =
       Logger.getLogger("com.sellenia.net.connection");

    /**
     * Constructor for the class
     * 
     * @param connection Connection to which the reader will use to read from the socket.
     */
    public AbstractConnectionReader(final Connection connection)
    {
        super("ConnectionReader");
        this.connection = connection;
        handlers = new LinkedList();
        active = false;
        lock = null;
        alive = false;
    }

    /**
     * Override this method to set the input of the created object. 
     * Set the socket object to the object, so that it can then 
     * read from there.
     * @see com.sellenia.net.connection.AbstractConnectionReader#doRead()
     * 
     * @param input InputStream object that is associated with the socket.
     */
    abstract protected void setInput(InputStream input);

    
    /**
     * Override this method to implement the actual reading algorithm for the
     * object.  This method is called by the framework until the execution 
     * of the thread is stopped. 
     * Calling methods are called synchronously in a while loop.
     *
     * @return Object that was read from the socket, or null when the stream has ended.
     * @exception Exception
     */
    abstract protected Object doRead() throws Exception;

    
    /**
     * Initialize method for the class,
     * this method must be called after the constructor and
     * every time the connection link is re-established.
     * It associates the SocketObject's InputStream to this
     * Object.
     * 
     * @param connection Connection that will the reads are to be associated, 
     * Typically the same connection object that was given as a parameter to the constructor. 
     */
    public void initialize(final Connection connection)
    {
        this.connection = connection;
        setInput(connection.getInputStream());
    }

    /**
     * Adds DataHandler to the list of registered handlers.
     * 
     * @param handler DataHandler that should be added to the objects
     * list of registered DataHandlers.  
     */
    public void addHandler(final DataHandler handler)
    {
        synchronized (handlers)
        {
            handlers.addLast(handler);
        }
    }

    /**
     * Removes DataHandler from the list of registered handlers
     * 
     * @param handler DataHandler that should be removed from the object's
     * list of registered DataHandlers.
     */
    public void removeHandler(final DataHandler handler)
    {
        synchronized (handlers)
        {
            handlers.remove(handler);
        }
    }

    /**
     * Starts reading from the socket, until read fails.
     * The method doRead() is started regularly until method stopReading is called.
     */
    public void startReading()
    {
        // Set before starting or waking the thread, so the woken loop sees it as true.
        active = true;
        // A Thread can be started only once, so later calls wake the parked thread instead of
        // starting it again.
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
     * Stops reading from  the associated socket, calling
     * doRead is no longer called.
     */
    public void stopReading()
    {
        active = false;
        // Interrupting wakes the thread out of lock.wait, or out of a read that responds to
        // interruption.
        super.interrupt();
    }

    public void kill()
    {
        if (alive)
        {
            alive = false;
            stopReading();
            // alive is true here, so run has started and lock is already set.
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }
    
    /** 
     * Override this if some internal buffers need to be cleared.  
     */
    public void clearBuffer()
    {
    }

    /**
     * The method doRead is called constantly by this method.
     * InterruptedIOException is a normal way to stop the thread;
     * other exceptions are reported to the connection as read failures.
     * @see java.lang.Thread#run()
     * @see com.sellenia.net.connection.AbstractConnectionReader#doRead()
     */
    public void run()
    {
        alive = true;
        while (alive)
        {
            try
            {
                Object data;
                // A null from doRead means the stream has ended. Each object goes to the handlers
                // in the order they were added. The handlers lock is held throughout, so add and
                // remove calls from other threads wait until delivery is done.
                while (active && (data = doRead()) != null)
                {
                    synchronized (this.handlers)
                    {
                        final Iterator it = handlers.iterator();
                        while (it.hasNext())
                        {
                            DataHandler handler = (DataHandler)it.next();
                            handler.handleData(data);
                        }
                    }
                }
                // Still active means the loop ended on a null read. That counts as a lost
                // connection and is reported with no exception. If stopReading ended the loop,
                // nothing is reported.
                if (active)
                {
                    active = false;
                    connection.readFailed(null);
                }
            }
            catch (InterruptedIOException ioex)
            {
                // This means that the thread has been interrupted
                // while reading. It is not an error.
                // Do nothing.
            }
            catch (final Exception e)
            {
                // Cleared before reporting, so the thread parks below until the next startReading.
                active = false;
                connection.readFailed(e);
            }
            if (alive)
            {
                synchronized (lock)
                {
                    try
                    {
                        // Checked again under the lock, so a startReading that already set active
                        // is not missed. A spurious wakeup only repeats the outer loop.
                        if (!active && alive)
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
