package com.sellenia.net.util;

import com.sellenia.activity.ConcurrentWorker;
import com.sellenia.factory.ObjectFactory;
import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.ByteChannelObjectReader;
import com.sellenia.monitor.Spy;
import com.sellenia.net.nio.MultiChannelReader;
import com.sellenia.net.session.ByteBufferHandler;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.util.switches.DefaultSwitch;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

/**
 * Received data handler and input stream.
 * 
 * 
 */
public class DefaultReceivedObjectHandler implements ReceivedObjectHandler, ByteBufferHandler,
    Runnable {

    /**
     * True while a run() execution is scheduled or running; cleared by run()
     * when this instance goes idle.
     */
    private boolean scheduled = false;

    /**
     * Flag that defines if this instance is currently in read mode. The
     * startReading will set it to true and stopReading to false.
     */
    private boolean active = false;

    /**
     * The data handler set to the ChannelSession when starting to read.
     */
    private ByteBufferHandler incomingDataHandler;

    /**
     * Received bytes buffer.
     */
    private ByteBufferPipe received = new ByteBufferPipe();

    private ChannelSession session;

    private MultiChannelReader nonBlockingReader, blockingReader;

    private ByteChannelObjectReader parser;

    private ConcurrentWorker blockingWorker, nonBlockingWorker;

    private PipeSwitch pipeSwitch;

    private int MAX_READ_AHEAD = 4096;

    private Closure forEachObject;

    private Closure forEachParseError;

    /**
     * Switches the session's reader on or off as the received pipe asks, but only starts it while
     * this handler is active. So pipe events after stopReading never restart the reader.
     */
    class PipeSwitch extends DefaultSwitch {
        MultiChannelReader reader;

        public PipeSwitch(MultiChannelReader reader) {
            this.reader = reader;
        }

        protected void switchChanged(boolean newStatus) {
            if (newStatus && active)
                reader.startReading(session);
            else
                reader.stopReading(session);
        }
    }

    private static Logger logger = Logger.getLogger("com.sellenia.net.protocol");

    private static Logger fixLogger = Logger.getLogger("com.sellenia.fix");

    /**
     * @param nonBlockingReader
     *            reader for non-blocking sessions
     * @param blockingReader
     *            reader for blocking sessions
     * @param nonBlockingWorker
     *            worker executing received data of non-blocking sessions
     * @param blockingWorker
     *            worker executing received data of blocking sessions
     */
    public DefaultReceivedObjectHandler(MultiChannelReader nonBlockingReader,
        MultiChannelReader blockingReader, ConcurrentWorker nonBlockingWorker,
        ConcurrentWorker blockingWorker) {
        this.nonBlockingReader = nonBlockingReader;
        this.blockingReader = blockingReader;
        this.nonBlockingWorker = nonBlockingWorker;
        this.blockingWorker = blockingWorker;
        // Until a sniffer is added, incoming buffers go straight to handle().
        this.incomingDataHandler = this;
    }

    /**
     * Initializes this handler.
     * 
     * @param session
     *            channel session to read the data
     * @param parser
     *            object reader.
     * @param forEachObject
     *            for each parsed object.
     * @param forEachParseError
     *            for each occurred parse error. the argument is a String
     *            message.
     */
    public void initialize(ChannelSession session, ByteChannelObjectReader parser,
        Closure forEachObject, Closure forEachParseError) {
        this.session = session;
        this.parser = parser;

        this.forEachObject = forEachObject;
        this.forEachParseError = forEachParseError;

        // The reader is chosen once from the session's blocking mode. initialize must run before
        // startReading, handle or hashCode, which all use the session and the switch.
        if (session.isBlocking()) {
            pipeSwitch = new PipeSwitch(blockingReader);
        }
        else {
            pipeSwitch = new PipeSwitch(nonBlockingReader);
        }

        // The parser reads only from the received pipe. The pipe drives the reader switch with
        // MAX_READ_AHEAD.
        parser.setChannel(received);
        received.setSwitch(pipeSwitch, MAX_READ_AHEAD);
    }

    /**
     * Adds a sniffer to the incoming data handler. This sniffer is called
     * whenever data is received from the session.
     * 
     * @param sniffer
     *            the sniffer.
     */
    public void addSniffer(WritableByteChannel sniffer) {
        // Each call wraps the current handler, so sniffers accumulate. The session receives the
        // new chain only at the next startReading.
        incomingDataHandler = new CompositeByteBufferHandler(new ByteBufferHandler[] {
            new ByteBufferForwarder(sniffer),
            incomingDataHandler });
    }

    /**
     * Handles the incoming ByteBuffer. Adds the ByteBuffer to the received
     * buffers, and calls (asynchronously) the {@link #run()} if needed.
     * 
     * @param incoming
     *            the ByteBuffer.
     */
    public void handle(ByteBuffer incoming) {
        if (logger.isDebugEnabled()) {
            if (incoming != null) {
                logger.debug("Session " + session.getName() + ": " + incoming.remaining()
                    + " bytes added to received buffer");
            }
            else {
                logger.debug("Session " + session.getName() + ": EOF added to received buffer");
            }
        }

        try {
            // A null buffer is written too, and marks end of stream for the parser.
            received.write(incoming);

            // The write happens before this check, and run() tests for data and clears the flag
            // under the same lock. So either the running loop sees the new data or this call
            // schedules a new run. At most one run is queued per handler.
            synchronized (this) {
                if (!scheduled) {
                    schedule();
                }
            }
        }
        catch (Exception ioe) {
            // Write or scheduling failures are only printed; the session's reader is not told.
            ioe.printStackTrace();
        }
    }

    /**
     * Schedules run() on the worker for the session's kind; the caller holds
     * the lock of this handler.
     */
    private void schedule() {
        // Set before perform so a concurrent handle() does not queue a second run.
        scheduled = true;

        if (session.isBlocking()) {
            blockingWorker.perform(this, 100);
        }
        else {
            nonBlockingWorker.perform(this, 100);
        }
    }

    /**
     * Starts reading.
     * 
     */
    public void startReading() {
        active = true;
        // The handler is installed before the switch turns on, so no data arrives without one.
        session.setBufferHandler(incomingDataHandler);
        pipeSwitch.switchOn();

        // data received before a stop is handled now
        synchronized (this) {
            // run() stops while inactive and leaves the data in place, so a restart must schedule
            // it again.
            if (!scheduled && (!received.isEmpty() || parser.hasBufferedData())) {
                schedule();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Started reading of session " + session.getName());
        }
    }

    /**
     * Stops reading.
     * 
     * 
     */
    public void stopReading() {
        // active is cleared first, so PipeSwitch refuses to restart the reader. A running loop
        // ends at its next check after the current object.
        active = false;
        pipeSwitch.switchOff();

        if (logger.isDebugEnabled()) {
            logger.debug("Stopped reading of session " + session.getName());
        }
    }

    /**
     * Returns true if this handler is in read mode.
     * 
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Parses and executes the received objects until no data is left or
     * reading is stopped.
     * 
     */
    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug("ReceivedObjectHandler ACTIVE");
        }

        while (true) {
            int spyID = Spy.enter("DefaultReceivedObjectHandler:run", session);

            // Spy.exit is called on both the idle exit and the normal end of each pass.
            synchronized (this) {
                // Go idle when reading is stopped or when neither the pipe
                // nor the parser holds unread data.
                if (!active || (received.isEmpty() && !parser.hasBufferedData())) {
                    scheduled = false;
                    Spy.exit(spyID);
                    break;
                }
            }

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsing data from session " + session.getName() + "...");
                }

                // A null result means end of stream.
                Object obj = parser.readNextObject();

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Performing forEach to " + obj);
                    }

                    // forEachObject also receives the null end-of-stream object while the session
                    // is open.
                    if (forEachObject != null) {
                        if (session.isOpen()) {
                            forEachObject.execute(obj);
                        }
                        else if (fixLogger.isDebugEnabled()) {
                            fixLogger
                                .debug("Skipping execution of a protocol command, because session "
                                    + session + " was already closed");
                        }
                    }

                    if (obj == null) {
                        // end of stream
                        stopReading();
                        // stopReading clears active, so the loop goes idle at its next check.
                        session.close();
                    }
                }
                catch (Exception failed) {
                    if (logger.isDebugEnabled())
                        logger.debug("Handling message failed", failed);

                    // Failed to handle the command - close the connection!
                    stopReading();
                    // A failing object handler closes the session, whereas a parse error only
                    // skips ahead.
                    session.close();
                }
            }
            catch (Exception failed) { // Parsing failed
                if (logger.isDebugEnabled()) {
                    logger.debug("Parsing failed", failed);
                }

                if (forEachParseError != null) {
                    // The closure gets the exception message, which may be null.
                    forEachParseError.execute(failed.getMessage());
                }

                try {
                    // If resyncing fails, the loop still continues and retries while the pipe or
                    // parser holds data.
                    int skipped = parser.findObjectBegin(); // Start parsing
                                                            // again from the
                                                            // next object
                    if (logger.isDebugEnabled())
                        logger.debug("Skipped " + skipped + " bytes");
                }
                catch (Exception confException) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("FindObjectBegin failed", confException);
                    }
                }
            }

            Spy.exit(spyID);
        }

        logger.debug("ReceivedObjectHandler IDLE");
    }

    /**
     * the hashcode is the same as the hash code of the session name!
     * 
     */
    public int hashCode() {
        // Needs initialize first; with no session this throws NullPointerException.
        return session.getName().hashCode();
    }

    /**
     * Factory which creates the received data handler.
     * 
     */
    public static class Factory implements ObjectFactory, Serviceable, Initializable {

        /**
         * Object factory service this factory registers to.
         */
        private ObjectFactoryService factoryService;

        private MultiChannelReader nonBlockingReader, blockingReader;

        private ConcurrentWorker nonBlockingWorker, blockingWorker;

        /**
         * Looks up the needed services.
         * 
         */
        public void service(ServiceManager serviceManager) throws ServiceException {
            nonBlockingReader = (MultiChannelReader) serviceManager
                .lookup(MultiChannelReader.ROLE_NON_BLOCKING);
            blockingReader = (MultiChannelReader) serviceManager
                .lookup(MultiChannelReader.ROLE_BLOCKING);

            nonBlockingWorker = (ConcurrentWorker) serviceManager.lookup(ConcurrentWorker.ROLE);
            // Without a registered protocol worker, blocking sessions share the general worker.
            if (serviceManager.hasService(ProtocolWorker.ROLE_PROTOCOL)) {
                blockingWorker = (ConcurrentWorker) serviceManager
                    .lookup(ProtocolWorker.ROLE_PROTOCOL);
            }
            else {
                blockingWorker = nonBlockingWorker;
            }

            factoryService = (ObjectFactoryService) serviceManager
                .lookup(ObjectFactoryService.ROLE);
        }

        /**
         * Registers this factory to the object factory service.
         */
        public void initialize() throws Exception {
            factoryService.register(ReceivedObjectHandler.class.getName(), "default", this);
        }

        /**
         * Creates a new DefaultReceivedObjectHandler.
         */
        public Object createObject(String input) {
            // The input is ignored. Each handler is new and still needs initialize.
            return new DefaultReceivedObjectHandler(nonBlockingReader, blockingReader,
                nonBlockingWorker, blockingWorker);
        }
    }

    /**
     * 
     * Sets a closure for each parsed object.
     * 
     * @param object
     *            closure.
     */
    public void setForEachObject(Closure object) {
        forEachObject = object;
    }
}
