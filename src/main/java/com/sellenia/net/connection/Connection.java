package com.sellenia.net.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * This is abstract base class to connect to server in a robust manner, 
 * telnet-style.
 * 
 * This class orchestrates a number of objects and threads
 * to do a number of connections, reconnections, handshakes 
 * and other connection related actions. To use this class, 
 * they need to implement two abstract methods for creating
 * a writer and a reader object. (see abstract methods createWriter and createReader)
 * 
 * The class itself implements runnable and can be started or
 * stopped using the runnable interface. It can not be restarted 
 * after it's stopped, but a method can be implemented to clear all status
 * data from the. This is left for implementing class to handle. 
 * 
 * The class will try to connect to a given host and port after
 * thread has started, or tries again and again if connection 
 * is not yet established.
 * 
 * The object is generally used following way:
 * <ol>
 * <li>Create the object using the constructor.
 * <li>Call the initialize method, to create the children; reader and writer objects.
 * <li>Add relevant reader/writer specific objects.
 * <li>Start the object, which starts the thread. See this class's run -method.
 * <li>(Possibly, use the waitUntil -methods to test that the connection has established.
 * <li>Now, for example the write methods of the writers can be used 
 *     for sending objects to the server.)
 * <li>At the end of usage, call the close methods, which shuts down the thread for the object.
 * <li>Call the kill-methods of the writer and reader object, requires the object
 *     to be accessible. 
 * </ol>
 * 
 * Useful options for overriding:
 * <ul>
 * <li>Authentication method for setting up correct handshaking rules.
 * <li>setInterval method for preferred connection retrying.
 * </ul>
 *  
 */
public abstract class Connection implements Runnable {
    /**
     * Support for detailed logging in this module.
     */
    public static Logger logger =
       Logger.getLogger("com.sellenia.net");

    /**
     * Constant defining state where we are trying to connect
     */
    public static final int CONNECTING = 0;

    /**
     * Constant defining state where thread is waiting to be started
     */
    public static final int NOT_INITIALIZED = 0;

    /**
     * Constant defining state where thread is waiting to be started
     */
    public static final int INITIALIZED = 1;

    /**
     * Constant defining state where the connection is running and
     * we are ready to read
     */
    public static final int READING = 1;

    /**
     * Constant defining state where thread is running
     */
    public static final int RUNNING = 2;

    /**
     * Constant defining state where the connection is being written
     */
    public static final int WRITING = 2;

    /**
     * 
     * Constant defining state where the connection is being is read
     * and writing has started.
     */
    public static final int OPEN = 3;

    /**
     * Constant defining state where the connection has been broken
     * due to a problem
     */
    public static final int BROKEN = 4;

    /**
     * Constant defining state where the connection is closed permanently
     */
    public static final int CLOSED = 5;

    /**
     * Several state constants share values: CONNECTING and NOT_INITIALIZED are both 0, INITIALIZED
     * and READING are 1, RUNNING and WRITING are 2. CONNECTING, READING and WRITING are also
     * passed to observers as failure modes.
     */
    private String addr;
    private int port;
    /**
     * Starts at 0, which equals NOT_INITIALIZED, so initialize creates the reader and writer on a
     * fresh object.
     */
    private int state = CONNECTING;
    /**
     * Guards state. Every change goes through setState, which wakes all threads waiting for a
     * state change.
     */
    private Object stateLock = new Object();
    private Object problemLock = new Object();
    /**
     * Set by readFailed, writeFailed and close. Cleared by run before each new reader and writer
     * start.
     */
    private boolean problem = false;

    private ConnectionReader reader;
    private ConnectionWriter writer;

    /**
     * Milliseconds between reconnect attempts. 0 means run opens no new socket and stops after the
     * current connection ends.
     */
    private long retry;

    private LinkedList observers = new LinkedList();

    /**
     * Set only when run opens its own connection; stays null for a connection built from a socket.
     */
    protected SocketChannel socketChannel;    
    protected Socket socket;
    InetAddress remoteHost;
    private Thread thread = null;
    private String threadName = "Connection";

    protected abstract ConnectionReader createReader();

    protected abstract ConnectionWriter createWriter();

    /**
     * Creates the reader and writer objects if the connection
     * has not yet been initialized.
     */
    public void initialize()
    {
        synchronized(stateLock) {
            // Only the first call creates the reader and writer. Once the state has moved past 0,
            // later calls do nothing.
            if(state==NOT_INITIALIZED) {
                reader = createReader();
                writer = createWriter();
                state = INITIALIZED;
                // Wakes run if it is waiting in waitUntilInitialized.
                stateLock.notifyAll();
            }
        }
    }			

    /**
     * Constructor for the Connection class
     * 
     * @param addr String containing the IP address of the server to which the connection will be made to
     * @param port int containing the port number to connect to on the server
     */
    public Connection(final String addr, final int port)
    {
        this.addr = addr;
        this.port = port;
        state = CONNECTING;
        retry = 10000; // If we try reconnecting it will be by default every 10s
        socket = null;
        remoteHost = null;
    }

    /**
     * Constructor to create a Connection using an existing
     * socket connection
     * 
     * @param socket connected Socket
     */
    public Connection(Socket socket)
    {
        addr = null;
        port = -1;
        state = CONNECTING;
        this.socket = socket;
        // With retry at 0, run uses the given socket once and does not reconnect after it fails.
        retry = 0;        
        remoteHost = socket.getInetAddress();
        if (remoteHost != null) {
            try {
                // A failed host lookup leaves addr null.
                addr = remoteHost.getHostName();
            } catch (Exception e) {            
            }
        }
    }
    
    /**
     * This method returns the current state 
     * of the connection, can be used to wait
     * until the method is active, see wait methods.
     * @return int the state of the connection
     * 
     */
    public int getState() {
        // Read without stateLock, so the value may already be stale when the caller uses it.
        return state;
    }

    
    /**
     * Sets the interval for reconnections to happen. By default,
     * this value is 10000 ms. Some subclasses may want 
     * to change this. If the value is set to very low, reader
     * and writer may not have been cleared, which could cause
     * problems.
     * 
     * @param interval the preferred time between reconnections in milliseconds. 
     */
    public void setInterval(long interval) {
        retry = interval;
    }

    /**
     * Get remote host to which this connection is made, if any
     * 
     * @return InetAddress of the remote host or null if not connected
     */
    public InetAddress getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * Get the host address to which we are connection to
     * 
     * @return String containing either hostname or IP address
     */
    public String getAddress()
    {
        return this.addr;
    }

    /**
     * Get the port number to which we are connecting to
     * 
     * @return int containing the port number, or -1 for a connection created from a socket
     */
    public int getPort()
    {
        return this.port;
    }
    
    /**
     * This method returns the time after which 
     * reconnections are tried after lost connection or
     * failure to connect to host.
     * 
     * @return long the time before retry, in milliseconds
     */
    public long getInterval() {
        return retry;
    }
            
    /**
     * This method returns whether a connection is open.
     * 
     * @return boolean 
     * 
     */
    public boolean isOpen() {
        return state == OPEN;
    }
    
    /**
     * This method returns whether a connection is closed.
     * Closed connection has been terminated manually.
     * @see #close()
     * @see #closeWithProblem(Exception)
     * 
     * @return boolean 
     * 
     */
    public boolean isClosed() {
        return state==CLOSED;
    }
    
    /**
     * This method starts the actual connection and will try to
     * keep it alive until we are explicitly closed with
     * close method or the connection retry interval is set to 0 with
     * setInterval method
     * @see #close()
     * @see #setInterval(long)
     * 
     */
    public void start()
    {        
        // Only the first call creates a thread, so a stopped connection cannot be restarted.
        if (thread == null)
        {
            thread = new Thread(this,threadName);
            thread.start();
        }
    }

    /**
     * Allows changing the name of the thread to something more specific.
     * In default construction the thread name is simply "Connection".
     * @param name String.  
     */
    public void setThreadName(String name) {
        threadName = name;
    }
    
    /**
     * This method sets the current state, 
     * and notifies all threads waiting for a state change.
     * 
     * @param newState state to be set
     */
    private void setState(int newState) {
        synchronized(stateLock) {
            state = newState;
            stateLock.notifyAll();
        }
    }

    
    /**
     * This method can be used to wait until the 
     * client enters some specific state, or if the maximum time is exceeded.
     * @see #OPEN
     * @param targetState the state that is waited for
     * @param maxWaitTime the maximum time to wait for the connection, 0 or less waits without limit.
     * 
     * @return boolean true=the object matched state as targeted, false=method ended through time.
     */
    public boolean waitUntilState(int targetState,long maxWaitTime) {
        synchronized(stateLock) {            
            // The deadline is fixed once. For example, before=1000 and maxWaitTime=500 waits until
            // 1500 at most, however many wakeups come.
            long before = System.currentTimeMillis();
            while (state != targetState) {
                long now = System.currentTimeMillis();
                if(maxWaitTime>0 && now>=before+maxWaitTime) break;
                if (logger.isDebugEnabled()) logger.debug("Starting to wait for database connection in Connection.waitUntilState("+targetState+")");
                try {
                    if(maxWaitTime>0) {
                        // Always positive, because the check above has already broken out once the
                        // deadline passed.
                        stateLock.wait(before+maxWaitTime-now);
                    } else {
                        // wait releases stateLock, so setState can run while this thread waits.
                        stateLock.wait();
                    }
                } catch (InterruptedException iex) {
                } 
            }
            if (logger.isDebugEnabled()) logger.debug("Wait through in Connection.waitUntilState("+targetState+"), state: "+state);
            return state==targetState;
        }
    }

    /**
     * This method can be used to wait until the 
     * client is initialized, or the maximum time has been reached.
     * @see #INITIALIZED
     * @param maxWaitTime the maximum time to wait for the connection.
     * 
     * @return boolean true=the object has been initialized, false=method ended through time.
     */
    public boolean waitUntilInitialized(long maxWaitTime) {
        return waitUntilState(INITIALIZED,maxWaitTime);
    }
    
    /**
     * This is the blocking method that can be used to wait until the 
     * connection has been established and ready to be used, or if the 
     * maximum time is exceeded. Starts the connection thread if needed.
     * 
     * @param maxWaitTime the maximum time to wait for the connection.
     * 
     * @return boolean true=the connection was open, false=the connection was closed or the time ran out.
     */
    public boolean waitUntilOpen(long maxWaitTime) {
        synchronized(stateLock) {
            if (state==OPEN) {
                return true;
            }
            if (state==CLOSED) {
                return false;
            }
            long before = System.currentTimeMillis();
            // Covers the states before RUNNING, numbered 0 and 1. start does nothing if the thread
            // already exists.
            if (state<RUNNING) {
                start();
            }
            while (state!=OPEN) {
                long now = System.currentTimeMillis();
                // Unlike waitUntilState, a maxWaitTime of 0 or less returns at once here, without
                // waiting.
                if(now>=before+maxWaitTime) break;
                if (logger.isDebugEnabled()) logger.debug("Starting to wait for database connection in Connection.waitUntilReady()");
                try {
                    stateLock.wait(before+maxWaitTime-now);
                } catch (InterruptedException iex) {
                } 
            }
            if (logger.isDebugEnabled()) logger.debug("Wait through in Connection.waitUntilReady(), state: "+state);
            return state==OPEN;
        }
    }

    /**
     * An InputStream from the socket associated with
     * the object object.  Inputstream should only
     * be used to read data from the connection.
     * If you want to write data into the socket
     * the getOutputStream method must be used.
     * 
     * @return InputStream object representing the socket's input stream.
     *                     Returns null, if there is no open connection.
     * @see #getOutputStream()
     */
    public InputStream getInputStream() {
        try {
            return socket!=null?socket.getInputStream():null;
        }
        catch(IOException e) {
            return null;
        }
    }
    
    /**
     * An OutputStream from the socket associated with
     * the object object.  Outputstream should only
     * be used to write data into the socket.
     * If you want to read data from the socket
     * the getInputStream method must be used.
     * 
     * @return OutputStream object representing the socket's binary output stream.
     *                     Returns null, if there is no open connection.
     * @see #getInputStream()
     */    
    public OutputStream getOutputStream() {
        try {
            return socket!=null?socket.getOutputStream():null;
        }
        catch(IOException e) {
            return null;
        }
    }    
    
    /**
     * A socketChannel for the socket associated with
     * the object. Either outputStream/inputStream 
     * or channel should be used: do NOT use both 
     * at the same time. 
     * 
     * @return SocketChannel of the connection.
     *                     Returns null, if the channel has not been opened.
     */
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }
        
    /**
     * Permanently closes the connection. After 
     * the calling the method, the thread will
     * no longer try to re-connect. Same as:
     * <ol>
     * <li>setting retry-variable to 0
     * <li>setting state as CLOSED (waking up threads waiting for a state change)
     * <li>interrupting the current state.
     * </ol>
     * After calling the method, it may be needed to clear the 
     * child objects:
     * <pre>
     *  write.kill();
     *  read.kill();
     * </pre>
     * @see #closeWithProblem(Exception)
     */
    public void close()
    {
        try
        {
            // Zeroed first, so the run loop does not reconnect once it wakes.
            retry = 0;
            // Wakes waitUntilState and waitUntilOpen callers; waitUntilOpen then returns false.
            setState(CLOSED);
            synchronized (problemLock)
            {
                // Wakes up the connection thread, which causes the disconnection.
                problem = true;
                // Wakes run from waitForProblems so that it closes the socket.
                problemLock.notify();
            }
        }
        catch (Exception e)
        {           
        }
    }

    
    /**
     * This method will notify the observers of the connection that there is an failure.
     * Calls connectionFailure -method to all observers. After this, calls the close-method.
     * @see ConnectionObserver#connectionFailure(Connection, int, Exception)
     * @see #close()
     * @param e the exception that is handed to the observers.
     */
    public void closeWithProblem(Exception e) {
    	// Observers are told before closing, using the READING mode.
    	notifyProblem(READING,e);
    	close();
    }
    
    /**
     * This writes object to connections writer object.
     * 
     * @param data Object to be written.
     * 
     */
    public void write(final Object data) {
        // The writer exists only after initialize.
        synchronized (writer) {
            writer.write(data);
        }
    }
    
    
    /**
     * This clears the internal buffers of both reader and writer objects.
     * 
     * @see ConnectionWriter#clearBuffer()
     * @see ConnectionReader#clearBuffer()
     * 
     */
    public void clearBuffers() {
        // The reader exists only after initialize.
        synchronized (writer) {
            reader.clearBuffer();
            writer.clearBuffer();
        }
    }
    
    
    /**
     * This method returns the number of objects in
     * the writer's buffer not yet sent.
     * 
     * @return number of waiting messages in internal buffer.
     *
     */
    public int getQueueLength()
    {
        synchronized (writer)
        {
            return writer.getQueueLength();
        }
    }
    
    /**
     * Add connection observer
     * 
     * @param observer ConnectionObserver to be added
     */
    public void addObserver(final ConnectionObserver observer)
    {
        synchronized (observers)
        {
            observers.addLast(observer);
        }
    }

    /**
     * Remove a connection observer
     * 
     * @param observer ConnectionObserver to be removed
     */
    public void removeObserver(final ConnectionObserver observer)
    {
        synchronized (observers)
        {
            observers.remove(observer);
        }
    }    

    /** 
     * This should ONLY be called whenever there is a problem.
     *  
     * @param mode the mode of failure: CONNECTING, READING or WRITING
     * @param e exception that happened, can be null, if no reasonable value is found.
     */    
    private void notifyProblem(int mode, Exception e) {
        // Observers are called on the reporting thread (reader, writer or connection) while the
        // observers lock is held. An observer that blocks therefore holds up that thread.
        synchronized (observers)
        {
            final Iterator it = observers.iterator();
            while (it.hasNext())
            {
                ConnectionObserver observer = (ConnectionObserver)it.next();
                observer.connectionFailure(this, mode, e);
            }
        }
    }
    
    /**
     * All observers will be notified when a connection has been established.
     */    
    private void notifyOpen() {
        synchronized (observers)
        {
            final Iterator it = observers.iterator();
            while (it.hasNext())
            {
                ConnectionObserver observer = (ConnectionObserver)it.next();
                observer.connectionOpen(this);
            }
        }
    }

    /**
     * Notify connection observers we are closed
     */    
    private void notifyClose() {
        synchronized (observers)
        {
            final Iterator it = observers.iterator();
            while (it.hasNext())
            {
                ConnectionObserver observer = (ConnectionObserver)it.next();
                observer.connectionClosed(this);
            }
        }
    }

    
    /**
     * This method should only be used by the reader object.
     * @param e failure exception
     * 
     */
    void readFailed(final Exception e) {
        // Observers hear of the failure before the state becomes BROKEN and before the connection
        // thread wakes.
        notifyProblem(READING,e);
        // Causes disconnection to be handled since the method for that is blocking.
        synchronized (problemLock)
        {
            problem = true;
            // Locks are taken as problemLock then stateLock, the same order run uses when setting
            // OPEN. A CLOSED state is never overwritten.
            synchronized (stateLock) {
                if (state != CLOSED) setState(BROKEN);
            }
            problemLock.notify();
        }        
    }
    
    /**
     * This method should only be used by the write object.
     * @param e failure exception
     * 
     */
    void writeFailed(final Exception e) {
    	notifyProblem(WRITING,e);
        // Causes disconnection to be handled since the method for that is blocking.
        synchronized (problemLock)
        {
            problem = true;
            // Locks are taken as problemLock then stateLock, the same order run uses when setting
            // OPEN. A CLOSED state is never overwritten.
            synchronized (stateLock) {
                if (state != CLOSED) setState(BROKEN);
            }
            problemLock.notify();
        }            
    }
	

    
    /**
     * Add a data handler to the list of objects to handle the data
     * read from the socket.
     * 
     * Note: This is only the shortcut for calling addHandler method
     *       of the reader.
     * @see ConnectionReader
     * @see ConnectionReader#addHandler(DataHandler)
     * 
     * @param handler DataHandler that should be added to the objects
     * @return true if handler was added, false if the reader did not
     *         yet exist.
     */
    public boolean addDataHandler(final DataHandler handler) {
        // The reader exists only after initialize; before that the handler is not stored.
        if(reader!=null) {
            reader.addHandler(handler);
            return true;
        }
        return false;
    }

    /**
     * Remove DataHandler from the list of handlers
     * 
     * Note: This is only the shortcut for calling removeHandler method
     *       of the reader.
     * @see ConnectionReader
     * @see ConnectionReader#removeHandler(DataHandler)
     * 
     * @param handler DataHandler that should be removed
     * @return true if the removal was passed to the reader, false if the reader did not
     *         yet exist.
     */
    public boolean removeDataHandler(final DataHandler handler) {
        if(reader!=null) {
            reader.removeHandler(handler);
            return true;
        }            
        return false;
    }


    /**
     * Override this to do some authentication to the client, the method throws
     * SecurityException if something goes wrong.
     * 
     * Note: be careful when overriding, since the authentication is done for every connection.
     * 
     */
    protected void authenticate() throws SecurityException,IOException {}            
    
    
    /**
     * This closes the socket and notifies all observers of closed state.
     * Quite usually this happens because of exception.
     * @see #readFailed(Exception)
     * @see #writeFailed(Exception)
     * 
     */
    private void closeSocket()
    {
        // socket is set to null after closing, so a second call does nothing and observers hear of
        // the close only once.
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioex)
            {
                // We don't really care
            }
            socket = null;
            notifyClose();
        }
    }

    
    /**
     * This waits until the object is notified by read method or 
     * write method, or the connection is closed.
     * @see #readFailed(Exception)
     * @see #writeFailed(Exception)
     * 
     */
    private void waitForProblems() {
    	synchronized (problemLock)
        {
            try
            {
                // Loops so that a spurious wakeup keeps waiting. Returns once a failure is
                // reported or the connection is closed.
                while (!problem && state != CLOSED) {
                    problemLock.wait();
                }
            } catch (Exception e) {
            }
        }
    }
    
    
    /**
     * This method should be called always within start,
     * or thread is not initialized and reader and 
     * writer objects are not created.
     * 
     * <ol>
     * <li>First, if the connection is in state NOT_INITIALIZED, it waits until the object
     *     has been initialized.
     * <li>The object is then open the socket to the set host and
     *     call the authenticate method. 
     * <li>Then, the reader and writer objects are initialized and their startReading/startWriting methods
     *     are called.
     * <li>Now, the object is open and waits until this is interrupted with 
     *     a writeFailed or readFailed, or the close or closeWithProblem -method
     *     is explicitly called.
     * <li>After waiting, closes the socket and (if needed) tries to reopen the socket
     * </ol>
     * 
     */
    public void run()
    {        
        if(logger.isDebugEnabled()) logger.debug(threadName+" started");
        // The thread can not function if reader and writer
        // have not been created, so always wait until they come to being.
        synchronized(stateLock) {
            if(state==NOT_INITIALIZED) {
                if(logger.isDebugEnabled()) logger.debug(threadName+" waiting until the connection is initialized");
                // The wait releases stateLock, so initialize can take it and wake this thread.
                waitUntilInitialized(0);
            }
            if(logger.isDebugEnabled()) logger.debug(threadName+" running");
        }
        setState(RUNNING);
        while (state != CLOSED)
        {
            try
            {

                // A new socket is opened on every pass while retry is above 0. With 0, the socket
                // given to the constructor is used as it is.
                if (retry>0) {
                    if(logger.isDebugEnabled()) logger.debug("Connecting...");
                    socketChannel = SocketChannel.open(new InetSocketAddress(addr, port));
                    socket = socketChannel.socket();
                    remoteHost = socket.getInetAddress();
                }
                if(logger.isDebugEnabled()) logger.debug("Authenticating...");
                authenticate();
                if(logger.isDebugEnabled()) logger.debug("Initializing reader&writer...");
                // The reader and writer are bound to the current socket's streams on every pass,
                // before they are started.
                reader.initialize(this);
                writer.initialize(this);

                synchronized (problemLock) {
                    // Cleared before the reader and writer start, so a failure they report right
                    // after starting is kept.
                    problem = false;
                }
                if(logger.isDebugEnabled()) logger.debug("Starting Reader");
                reader.startReading();
                if(logger.isDebugEnabled()) logger.debug("Starting Writer");
                writer.startWriting();
                // And we are off and running!
                boolean opened;
                // Checked under both locks, so a failure or close that came during startup keeps
                // the state from becoming OPEN.
                synchronized (problemLock) {
                    synchronized (stateLock) {
                        opened = !problem && state != CLOSED;
                        if (opened) {
                            setState(OPEN);
                        }
                    }
                }
                if (opened) {
                    if(logger.isDebugEnabled()) logger.debug("Connected");
                    // Called outside the locks, since observers may take their own time.
                    notifyOpen();
                }
                
                waitForProblems();
                // The socket is closed first, which ends a read blocked on it. The stop calls then
                // keep both threads parked until the next pass starts them.
                closeSocket();
                reader.stopReading();
                writer.stopWriting();
                if(retry>0) {
                    continue;
                } 

                // No retries shutdown.                
                break;
            }
            catch(SecurityException e) {
                // Authentication failed.
                notifyProblem(CONNECTING, e);
                closeSocket();
                // After a failed handshake the state is BROKEN, and another attempt follows after
                // the retry interval.
                setState(BROKEN);
            }
            catch (Exception e)
            {
                // Once closed, errors from the closing socket end the loop without telling
                // observers.
                if(isClosed()) break;                
                notifyProblem(CONNECTING, e);
            }
            try {            
                // Wait for some time before retrying connection
                if(retry>0) {
                    // An interrupt cuts the pause short and retries at once.
                    Thread.sleep(retry);
                    continue;
                }
            }
            catch (Exception e)
            {
                // Normal event in thread interruption.
                continue;
            }
            // No retries shutdown.
            break;
        }
        if (reader!=null) {
            // The connection thread is ending, so the reader and writer threads are ended too.
            // Otherwise they would stay parked.
            reader.kill();
        }
        if (writer!=null) {
            writer.kill();
        }
    }
}
