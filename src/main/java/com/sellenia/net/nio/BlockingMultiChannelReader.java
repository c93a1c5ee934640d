/*
 * Reads each session's input on a worker thread that blocks in read(), and passes every filled
 * buffer to the session's buffer handler, with null at end of stream. startReading(session) keeps
 * one BlockingReader per session, bound under its class key, and adds a close action that unbinds
 * and stops it. The reader first drains what a ReadOnlySession's stream reports as available,
 * then, if still reading, hands itself to the worker that service() obtained. The reading flag is
 * shared between the starting thread and the worker loop, and stopReading clears it. service()
 * must run before any start that reaches the worker.
 */
package com.sellenia.net.nio;

import com.sellenia.activity.ConcurrentWorker;
import com.sellenia.monitor.WatchDog;
import com.sellenia.net.session.ByteBufferHandler;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.net.session.ReadOnlySession;
import com.sellenia.net.util.ByteBufferAllocator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.collections.Closure;

/**
 *
 * <code>BlockingMultiChannelReader</code>, a <code>MultiChannelReader</code> that
 * implements each Reader as a single thread that blocks on a read() call.  
 * 
 */
public class BlockingMultiChannelReader implements MultiChannelReader, Serviceable
{
    private ConcurrentWorker worker;
	/**
	 * Counts live readers: each BlockingReader constructor adds 1 and finalize subtracts 1, so the
	 * value follows readers created and not yet garbage-collected.
	 */
	WatchDog readerCountWatch = new WatchDog("Blocking reader count",0,100,100,2000);

    /**
     * Reads one session's input channel and passes the data to the session's buffer handler. 
     */
    class BlockingReader implements Runnable
    {
        private ChannelSession session;
        /**
         * Set by startReading and cleared by stopReading, by a handler end of stream or by a read
         * failure; the inline drain and run() both loop only while it is true.
         */
        private boolean reading = false;

        public BlockingReader( ChannelSession session )
        {
            this.session = session;
			readerCountWatch.updateValue(1);
        }

		public void finalize()
		{
			readerCountWatch.updateValue(-1);
		}

        /**
         * For a ReadOnlySession this reads in buffers sized to in.available() until nothing is
         * reported. It returns without a thread when the channel reports end of stream or the
         * stream is a ByteArrayInputStream. Example: a ByteArrayInputStream holding 10 bytes gives
         * one 10-byte buffer, the handler gets it and then null, and reading ends. Other sessions
         * go straight to the worker.
         */
        public void startReading()
        { 
            reading = true;
            // read everything that we can without reverting to a 
            // threaded reader
            if ( session instanceof ReadOnlySession )
            {
                try
                {
                    InputStream in = ((ReadOnlySession)session).getInputStream();
                    int available = in.available();
                    while ( reading && available > 0 )
                    {
                        // Sized to the reported count, so one read can take all bytes that are
                        // ready.
                        ByteBuffer buf = ByteBufferAllocator.allocate( available ); 
						int count = session.getInputChannel().read( buf );
						
						ByteBufferHandler handler = session.getBufferHandler();
						
                        if ( handler != null )
                        {
							if (count > 0) {
								// Flip so the handler sees exactly the bytes read, from 0 up to
								// count.
								buf.flip();
								handler.handle( buf );
							}
							if (count < 0 || in instanceof ByteArrayInputStream) {
							  handler.handle( null );
							  reading = false;
							  return; // We don't have to loop any more
							}
                        }

						available = in.available();
                    }
                }
                catch ( Exception e )
                {
                    // The failure is only printed; reading stays true, so the threaded reader
                    // below still takes over.
                    e.printStackTrace();
                }
            }
			if (reading) {
				// Runs run() on a worker thread, so this call returns without blocking.
				worker.perform( this );
			}
        }
        public void stopReading()
        { 
            reading = false; 
        }

        /**
         * Loops on blocking reads of up to 4096 bytes. A zero-byte read skips the handler and
         * reads again. A negative count sends null to the handler and ends the loop, as does any
         * exception.
         */
        public void run()
        {
            while ( reading )
            {
					// A fresh buffer on each pass, so a handler that keeps a buffer does not see
					// it overwritten by the next read.
					ByteBuffer buf = ByteBufferAllocator.allocate( 4096 );
                try
                {
                    int count = session.getInputChannel().read( buf );
					if (count == 0) {
						continue;
					}
					ByteBufferHandler handler = session.getBufferHandler();
					if (handler != null) {
						if (count > 0) {
							buf.flip();
							handler.handle( buf );
						} else {
							handler.handle( null );
							reading = false;
						}
					}
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    reading = false;
                }
            }
        }
    }


    /**
     * Starts reading from the given session, forwarding all the incoming data to
     * the underlying {@link ByteBufferHandler ByteBufferHandler} as soon as data becomes available. 
     * This call does not block.  One can perform this operation only once on 
     * each session.
     */
    public void startReading( final ChannelSession session )
    {
        // The lookup and the bind happen under the lock on this, so two calls for one session
        // create only one reader. A second call finds the bound reader and calls its startReading
        // again. startReading runs outside the lock because it may read a whole stream inline.
        BlockingReader reader = null;
        synchronized (this) {
            reader = (BlockingReader)session.lookup( BlockingReader.class  );
            if ( reader == null )
            {
                reader = new BlockingReader( session );
                session.bind( BlockingReader.class, reader );
                // When the session closes, the reader is unbound and stopped, so its worker loop
                // exits after the current read.
                session.addCloseAction( new Closure() 
                {
                    public void execute( Object object )
                    {
                        synchronized ( this )
                        {
                            BlockingReader r = (BlockingReader)session.unbind(BlockingReader.class);
                            if ( r != null )
                                r.stopReading(); 
                        }
                    }
                });
            }
        }
        reader.startReading();
    }

    /**
     * Stops an ongoing read session.
     */
    public void stopReading( ChannelSession session )
    {
        // Looks up under the same lock as startReading and stops outside it. Without a bound
        // reader this does nothing. The reader stays bound until the session's close action
        // removes it.
        BlockingReader reader = null;
        synchronized ( this )
        {
            reader = (BlockingReader)session.lookup( BlockingReader.class  );
        }
        if ( reader != null )
            reader.stopReading();
    }

	/**
	 * Supplies the worker that startReading uses to run readers on their own threads.
	 */
	public void service( ServiceManager manager ) throws ServiceException
	{
        worker = (ConcurrentWorker)manager.lookup( ConcurrentWorker.ROLE );
	}
    
}
