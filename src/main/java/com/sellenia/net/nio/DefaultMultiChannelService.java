/*
 * Multiplexes reads and writes for many channel sessions over one NIO selector, driven by a single
 * background thread. Callers queue outgoing buffers with write and toggle reading with
 * startReading and stopReading. Each of these only changes a per-session entry and records the
 * session in a pending-change set. The selector thread drains that set, turns each entry's state
 * into selection-key interest flags, selects, and then writes queued buffers or reads into fresh
 * buffers for the session's handler. The same thread periodically closes sessions whose writes
 * stall, whose queue stays too full, or which stay silent past their read timeout.
 */
package com.sellenia.net.nio;

import com.sellenia.monitor.OperationsPerSecondWatch;
import com.sellenia.monitor.Spy;
import com.sellenia.monitor.WatchDog;
import com.sellenia.net.session.ByteBufferHandler;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.net.session.SessionGuard;
import com.sellenia.net.util.ByteBufferAllocator;
import com.sellenia.util.collections.ConcurrentlyModifiableCollection;
import com.sellenia.util.load.WorkingTime;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

public class DefaultMultiChannelService implements
MultiChannelService, Startable, Configurable {

  /**
   * Per-session bookkeeping, guarded by its own monitor. It is created on the first write or
   * startReading and removed by the selector thread once the session is marked removed.
   */
  class SessionEntry {
    ChannelSession session;
    /**
     * Pending output in order: ByteBuffers to send, where a null element marks the point at which
     * the output side should be closed.
     */
    LinkedList queue = new LinkedList();
    Runnable closeAction = null;
    
    /**
     * Sum of bytes still remaining in the queued buffers, used for the full-queue check and the
     * write-queue watch.
     */
    long outputQueueSize = 0;
    boolean reading = false;
    boolean inputClosed = false;
    boolean outputClosed = false;
    boolean removed = false;
    
    /**
     * Lifetime byte counters, only reported in debug output.
     */
    long totalRead = 0;
    long totalWritten = 0;
    
    /**
     * Timestamps in milliseconds; 0 means the condition is not active. writeFlagUpTime is set when
     * write interest is first raised and reset on each successful write; readFlagUpTime works the
     * same way for reads.
     */
    long outputFullTime = 0;
    long lastWrite = 0;
    long writeFlagUpTime = 0;
    long lastRead = 0;
    long readFlagUpTime = 0;
    /**
     * Version of the last status update applied, so a session listed twice in one drained batch is
     * processed only once.
     */
    int lastUpdate = 0;
    
    SessionEntry(ChannelSession session) {
      this.session = session;
    }
    
    void print(PrintStream out) {
      try {
        System.err.println("### Entry for session " + session + " ###");
        System.err.println("queued: " + queue.size() + " bytes: " + outputQueueSize);
        System.err.println("reading: " + reading + " inputClosed: " + inputClosed + 
          " outputClosed: " + outputClosed);
        System.err.println("total read: " + totalRead + " written: " + totalWritten);
        SelectableChannel inputChannel = (SelectableChannel) session.getInputChannel();
        SelectableChannel outputChannel = (SelectableChannel) session.getOutputChannel();
        SelectionKey inkey = inputChannel.keyFor(selector);
        SelectionKey outkey = outputChannel.keyFor(selector);
        System.err.println("Input KeyOps : " + (inkey != null ? inkey.interestOps() : -1));
        System.err.println("Output KeyOps: " + (outkey != null ? outkey.interestOps() : -1));
      }
      catch(Exception e) {
        System.err.println("entry printing caused exception: " + e);
      }
    }
    
    void printQueueInfo(PrintStream out) {
      System.err.println("### Entry for session " + session + " ###");
      System.err.println("queued: " + queue.size() + " bytes: " + outputQueueSize);
      System.err.println("reading: " + reading + " inputClosed: " + inputClosed + 
        " outputClosed: " + outputClosed + " removed: " + removed);
      System.err.println("total read: " + totalRead + " written: " + totalWritten);
    }
    
    public String toString() {
      return session.toString();
    }
  }
  
  /**
   * Installed on every session that gets an entry, so a session close is deferred until queued
   * output has been flushed.
   */
  private SessionGuard sessionGuard = new SessionGuard() {
    // When the session has an entry with open output, the close action is stored and a null marker
    // is queued behind the pending data. The selector thread then closes the output at that
    // marker, and runs the action when it removes the entry. Otherwise the action runs at once on
    // the calling thread.
    public void callWhenReadyToClose(ChannelSession session, Runnable closeAction) {
      SessionEntry entry = null;
      boolean callImmediately = true;
      
      synchronized(entries) {
        entry = (SessionEntry) entries.get(session);
      }
      
      if(entry != null) {
        synchronized(entry) {
          if(!entry.outputClosed) {
            if (logger.isDebugEnabled()) {
              logger.debug("Delaying closing of session " + entry);
            }
            entry.closeAction = closeAction;
            callImmediately = false;
          }
        }
      }
      
      if(callImmediately) {
        if (logger.isDebugEnabled()) {
          logger.debug("Closing session " + entry + " NOW");
        }
        closeAction.run();
      }
      else {
        write(null, session);
      }
    }
  };
  
  private static Logger logger = Logger.getLogger("com.sellenia.net.nio");
  private static Logger fixLogger = Logger.getLogger("com.sellenia.fix");
  
  /**
   * Maps each session to its SessionEntry. It is locked on its own monitor for every lookup,
   * insert and removal.
   */
  private HashMap entries = new HashMap();
  
  private Selector selector;
  private Writer writer = new Writer();
  
  private int activeCount = 0;
  
  /**
   * Sessions whose entry changed since the selector thread last drained this set.
   */
  private ConcurrentlyModifiableCollection changes = new ConcurrentlyModifiableCollection();
  
  private boolean debug = true;
  
  /**
   * Phase of the select loop: 1 while draining changes, 2 while selecting, 3 just after select
   * returns, and 4 while handling ready keys. It starts at 0 before the loop first runs. Read and
   * written under selectStateLock together with the change set.
   */
  private int selectState = 0;
  private Object selectStateLock = new Object();
  
  /**
   * Timeouts and limits in milliseconds or bytes; configure can override the four below.
   */
  private long MAX_WRITE_FLAG_UP_TIME = 10000; // 10 seconds
  private long MAX_OUTPUT_QUEUE_SIZE = 100000; // 100Kb
  private long FULL_QUEUE_WAIT_TIME = 3000; // 3 seconds
  private long ENTRY_CHECK_INTERVAL = 5000; // 5 seconds
  
  private int LOAD_REPORT_INTERVAL = 2000;
  
  /**
   * Tracks how much of the loop's time is spent outside select, reported through loadWatch.
   */
  private WorkingTime workingTime = new WorkingTime();
  
  private OperationsPerSecondWatch selectLoopWatch = 
    new OperationsPerSecondWatch("NIO: Select loops/sec", 0, 50, 50, LOAD_REPORT_INTERVAL);
  private WatchDog selectPhaseWatch = 
    new WatchDog("NIO: Select loop phase", 0, 10, 10, LOAD_REPORT_INTERVAL);
  private WatchDog selectKeyWatch = 
    new WatchDog("NIO: Select keys", 0, 5, 5, LOAD_REPORT_INTERVAL);
  private WatchDog entryCountWatch = 
    new WatchDog("NIO: Session entries", 0, 5, 5, LOAD_REPORT_INTERVAL);
  
  private WatchDog loadWatch = 
    new WatchDog("NIO: load", 0, 10, 10, LOAD_REPORT_INTERVAL, 0, 2*LOAD_REPORT_INTERVAL);
  
  private OperationsPerSecondWatch bytesWrittenWatch =
    new OperationsPerSecondWatch("NIO: Bytes written/sec", 0, 100000, 100000, LOAD_REPORT_INTERVAL);
  private OperationsPerSecondWatch bytesReadWatch =
    new OperationsPerSecondWatch("NIO: Bytes read/sec", 0, 100000, 100000, LOAD_REPORT_INTERVAL);

  private OperationsPerSecondWatch selectSleepWatch =
    new OperationsPerSecondWatch("NIO: Select sleeps/sec", 0, 100000, 100000, LOAD_REPORT_INTERVAL);
  
  private WatchDog writeQueueWatch = 
    new WatchDog("NIO: write queue", 0, 5000, 5000, LOAD_REPORT_INTERVAL);
  
  /**
   * Capacity of each freshly allocated read buffer.
   */
  private int READ_BLOCK_SIZE = 512;
  

  /**
   * Opens the selector immediately so it exists before start. If opening throws IOException, the
   * exception is only logged and selector remains null.
   */
  public DefaultMultiChannelService() {
    getSelector();
  }
  
  /* (non-Javadoc)
   * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
   */
  public void configure(Configuration configuration)
    throws ConfigurationException {
    
    // All four values are read from children of the "net" element. A missing child keeps the
    // current value as the default.
    Configuration myConf = configuration.getChild("net");
    
    ENTRY_CHECK_INTERVAL = myConf.getChild("entryCheckInterval")
      .getValueAsLong(ENTRY_CHECK_INTERVAL);
    
    MAX_WRITE_FLAG_UP_TIME = myConf.getChild("maxWriteFlagUpTime")
      .getValueAsLong(MAX_WRITE_FLAG_UP_TIME);
    
    MAX_OUTPUT_QUEUE_SIZE = myConf.getChild("maxOutputQueueSize")
      .getValueAsLong(MAX_OUTPUT_QUEUE_SIZE);
    
    FULL_QUEUE_WAIT_TIME = myConf.getChild("fullQueueWaitTime")
      .getValueAsLong(FULL_QUEUE_WAIT_TIME);
  }

  /* (non-Javadoc)
   * @see org.apache.avalon.framework.activity.Startable#start()
   */
  public void start() throws Exception {
    // Runs the select loop on a new thread; every selector registration and I/O call happens on
    // that thread.
    new Thread(writer, "MultiChannelService").start();
  }

  /* (non-Javadoc)
   * @see org.apache.avalon.framework.activity.Startable#stop()
   */
  public void stop() throws Exception {
    // Ends the loop after its current iteration; the selector itself is not closed here.
    writer.stop();
  }

  /**
   * Returns false only when the session is already closed. A null buffer is a request to close the
   * output after everything queued before it. Writes after the output was closed, or failures
   * inside, are dropped and still return true.
   */
  public synchronized boolean write(ByteBuffer buffer, ChannelSession session) {
    if(!session.isOpen()) {
      if (logger.isDebugEnabled()) {
        logger.debug("MultiWriter.write failed, session " + session + " already closed!");
      }
      return false;
    }
    
    try {
      if(debug) {
        if(buffer == null) {
          logger.debug("Attempting to close session " + session.getName());
        } else {
          logger.debug("Attempting to queue " + buffer.remaining() + " bytes to session " + 
            session.getName());
        }
      } 
    
      SessionEntry entry = getEntry(session, true);
      // outputClosed is read before the entry lock is taken, so a close racing with this call can
      // let one more buffer be appended.
      if(!entry.outputClosed) {
        synchronized(entry) {
          entry.queue.addLast(buffer);
        
          if(buffer != null) {
            entry.outputQueueSize += buffer.remaining();
            writeQueueWatch.updateValue(buffer.remaining());
            
            // Marks when the queue first went over the limit. For example, with the 100000-byte
            // limit, queueing 60000 and then 50000 bytes gives 110000 and stamps the time once.
            // checkEntry later compares that time against FULL_QUEUE_WAIT_TIME.
            if(entry.outputQueueSize > MAX_OUTPUT_QUEUE_SIZE && entry.outputFullTime == 0) {
              entry.outputFullTime = System.currentTimeMillis();
            }
          }
        
          // A queue of size 1 means it was empty before this call, so write interest must now be
          // raised. Later appends piggyback on the pending write interest.
          if(entry.queue.size() == 1) { 
            sessionStatusUpdated(session);
          }
        }
      }
      else {
        if (logger.isDebugEnabled()) {
          logger.debug("Write to session " + session.getName() + 
              " ignored because output channel is already closed");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Success only means the session was open when the call started.
    return true;
  }

  /**
   * A closed session, or an entry whose input is already closed, gets handle(null) right away so
   * the handler sees end of input instead of waiting.
   */
  public void startReading(ChannelSession session) {
    if(logger.isDebugEnabled()) {
      logger.debug("startReading(" + session + ") called");
    }
    
    if(!session.isOpen()) {
      if (logger.isDebugEnabled()) {
        logger.debug("MultiWriter.startReading failed, session " + session + " already closed!");
      }
      if(session.getBufferHandler() != null)
        session.getBufferHandler().handle(null);
      return;
    }
    
    SessionEntry entry = getEntry(session, true);
    
    synchronized(entry) {
      // The reading flag is set only once; repeated calls while already reading cause no extra
      // status update.
      if(!entry.reading && !entry.inputClosed) {
        entry.reading = true;
        sessionStatusUpdated(session);
      }
      else if(entry.inputClosed && session.getBufferHandler() != null) {
        session.getBufferHandler().handle(null);
      }
    }
  }
  
  /**
   * Does nothing when the session has no entry. Clearing readFlagUpTime stops the read-timeout
   * check from firing while reading is paused.
   */
  public void stopReading(ChannelSession session) {
    SessionEntry entry = null;
    
    synchronized(entries) {
      entry = (SessionEntry) entries.get(session);
    }
    
    if(entry != null) {  
      synchronized(entry) {
        if(entry.reading) {
          entry.reading = false;
          entry.readFlagUpTime = 0;
          sessionStatusUpdated(session);
        }
      }  
    }   
  }
  
  /**
   * Queues the session for the selector thread and wakes select if needed. A wakeup is only sent
   * when add returns 1 and the loop is polling or selecting (state 0 to 2). In states 3 and 4 the
   * loop will drain changes before it selects again anyway. In state 1 the wakeup makes the coming
   * select return at once, so a change added just after the drain is not left waiting.
   */
  private void sessionStatusUpdated(ChannelSession session) {
    synchronized(selectStateLock) {
      int count = changes.add(session);
      if(count == 1 && selectState <= 2) {
        if (logger.isDebugEnabled()) {
          logger.debug("Calling Selector.wakeup (state=" + selectState + ")");
        }
        selector.wakeup();
      }
    }
  }
  
  /**
   * The state change shares selectStateLock with sessionStatusUpdated, so a wakeup decision always
   * sees a consistent phase.
   */
  private void setSelectState(int newState) {
    synchronized(selectStateLock) {
      if(logger.isDebugEnabled()) {
        logger.debug("SELECT state " + selectState + " -> " + newState);
      }
      selectState = newState;
    }
  }
   
  /**
   * Called from the select loop about once per ENTRY_CHECK_INTERVAL. Locks are taken in the order
   * service, entries map, then each entry.
   */
  private synchronized void checkEntries() {
    synchronized(entries) {
      Iterator iter = entries.values().iterator();
      while(iter.hasNext()) {
        checkEntry((SessionEntry) iter.next());
      }
    }
  }
  
  /**
   * Applies three independent timeouts, each of which closes both directions: write interest held
   * too long without progress, output queue over the limit for too long, and no data received
   * within the session's read timeout.
   */
  private void checkEntry(SessionEntry entry) {
    if(logger.isDebugEnabled()) {
      logger.debug("Checking entry " + entry);
    }
    
    synchronized(entry) {
      // For example, with the default of 10000 ms, write interest raised at t and no byte written
      // until t+10001 closes the session at the next check. Because checks run at intervals, the
      // effective delay can reach about 15 seconds.
      if(entry.writeFlagUpTime != 0) {
        long age = System.currentTimeMillis() - entry.writeFlagUpTime;
        if(age > MAX_WRITE_FLAG_UP_TIME && !entry.outputClosed) {
          logger.warn("Unable to write to session " + entry + 
            " for " + age + " ms, closing session");
        
          closeInputAndOutput(entry);        
        }
      }
      
      if(entry.outputFullTime != 0) {
        long age = System.currentTimeMillis() - entry.outputFullTime;
        if(age > FULL_QUEUE_WAIT_TIME && !entry.outputClosed) {
          // Sessions whose protocol does not limit the queue are only logged; their queue can keep
          // growing.
          if (! entry.session.isOutputQueueLimited()) {
            fixLogger.debug("Session " + entry + 
                " reading slowly, but protocol allows it.");
            
          } else {
            logger.warn("Output queue of session " + entry + 
                " is too full (reader too slow), closing session");
            fixLogger.debug("OutOfMemory caused by too slowly reading application avoided");
            closeInputAndOutput(entry);
          }
        }
      }
      
      int readTimeout = entry.session.getReadTimeout();
      // A read timeout of 0 disables this check, and readFlagUpTime is 0 whenever reading is off.
      if(entry.readFlagUpTime != 0 && readTimeout != 0) {
        long age = System.currentTimeMillis() - entry.readFlagUpTime;
        if(age > readTimeout && !entry.inputClosed) {
          logger.warn("Nothing received from session " + entry + 
            " for " + age + " ms, closing it");
          closeInputAndOutput(entry);
        }
      }
    }
  }
  
  /**
   * Runs only on the selector thread, so registering channels here cannot contend with a select in
   * progress. It recomputes interest flags from the entry's state. When the entry is removed it
   * cancels remaining keys, drops the entry and runs any deferred close action.
   */
  private void updateSessionStatus(ChannelSession session, int updateVersion) {
    if(logger.isDebugEnabled()) {
      logger.debug("Updating status of " + session);
    }
    
    if(session == null) {
      logger.warn("updateSessionStatus: session was null");
      return;
    }
    
    SessionEntry entry = null;
    synchronized(entries) {
      entry = (SessionEntry) entries.get(session);
    }
    
    if(entry == null) return;
    
    // updateVersion grows by one per drained batch, so a session already handled in this batch, or
    // in a later one, is skipped.
    if(entry.lastUpdate >= updateVersion) return;
    entry.lastUpdate = updateVersion;
    
    // Both directions closed means nothing more can happen on this session, so it is marked for
    // removal here even without a session close.
    if(entry.inputClosed && entry.outputClosed && !entry.removed) {
      if(logger.isDebugEnabled()) {
        logger.debug("Removing entry " + session + " because its input and output is closed");
      }
      entry.removed = true;
    }
    
    boolean removeEntry = false;
    synchronized(entry) {
      try {
        // Write interest only while data or a close marker is queued. Read interest only while
        // reading is requested and input is open. Removal clears both.
        boolean writing = !entry.removed && !entry.queue.isEmpty() && !entry.outputClosed;
        boolean reading = !entry.removed && entry.reading && !entry.inputClosed;
        
        // Only SelectableChannel instances can be registered. Any other channel type leaves the
        // entry unchanged, and it is not removed.
        if(session.getOutputChannel() != null &&
            !(session.getOutputChannel() instanceof SelectableChannel)) {
        
          logger.warn("Output channel of session " + 
              session.getName() + " is not selectable (" + 
              session.getOutputChannel().getClass().getName() + ")");
          return;
        }
      
        if(session.getInputChannel() != null && 
            !(session.getInputChannel() instanceof SelectableChannel)) {
          
          logger.warn("Input channel of session " + 
              session.getName() + " is not selectable (" + 
              session.getInputChannel().getClass().getName() + ")");
          return;
        }
        
        if(entry.outputQueueSize > 0 && entry.outputClosed) {
          if(logger.isDebugEnabled()) {
            logger.debug("Session " + session + " has " + entry.outputQueueSize +
              " bytes in write queue, but write socket is closed, buffer: " + entry.queue.size());
          }
        }  
        
        SelectableChannel outputChannel = 
          (SelectableChannel) session.getOutputChannel();
        SelectableChannel inputChannel = (SelectableChannel) session.getInputChannel();
        
        // Starts the stall clocks only on the transition into interest, so repeated updates do not
        // push the deadline back.
        if(writing && entry.writeFlagUpTime == 0)
          entry.writeFlagUpTime = System.currentTimeMillis();
        
        if(reading && entry.readFlagUpTime == 0)
          entry.readFlagUpTime = System.currentTimeMillis();
        
        // One channel used for both directions needs a single key carrying both ops. Registering
        // it twice with the same selector is not allowed.
        if(outputChannel == inputChannel) {
          int flags = 0;
          if(writing) flags |= SelectionKey.OP_WRITE;
          if(reading) flags |= SelectionKey.OP_READ;
          
          setFlags(session, outputChannel, flags);
        }
        else {
          // Separate input and output channels each get their own key, attached to the same
          // session.
          setFlags(session, outputChannel, 
              (writing ? SelectionKey.OP_WRITE : 0));

          setFlags(session, inputChannel, 
              (reading ? SelectionKey.OP_READ : 0));
        }
        
        if(entry.removed) {
          if(logger.isDebugEnabled())
            logger.debug("Removing entry " + session + ", " + entry.outputQueueSize + " bytes in queue");
          
          // Queued bytes that were never written are subtracted so the write-queue watch reflects
          // only live entries.
          if(entry.outputQueueSize > 0) {
            writeQueueWatch.updateValue(-((int) entry.outputQueueSize));
          }
          
          removeEntry = true;
        }
      }
      catch(ClosedChannelException closedEx) {
        logger.debug("Updating status of session " + session + " failed: ClosedChannelException");
      }
      catch(CancelledKeyException cancelledEx) {
        logger.debug("Updating status of session " + session + " failed: CancelledKeyException");
      }
      catch(Exception strangeEx) {
        logger.debug("Updating status of session " + session + 
          " failed: " + strangeEx.getMessage());
        strangeEx.printStackTrace();
      }
    }
    
    // Removal happens outside the entry lock; any key still present is cancelled so the selector
    // stops reporting the channel.
    if(removeEntry) {
      synchronized(entries) {
        entries.remove(session);
        entryCountWatch.updateValue(-1);
      }
      
      try {
        if(session.getOutputChannel() != null) {
          SelectionKey key = ((SelectableChannel) session.getOutputChannel()).keyFor(selector);
          if(key != null) {
            if(logger.isDebugEnabled()) {
              logger.debug("Session " + session + " closed, but selection key for " + 
                "output channel still exists!");
            }
            key.cancel();
          }
        }
      }
      catch(Exception e) {}
      
      try {
        if(session.getInputChannel() != null) {
          SelectionKey key = ((SelectableChannel) session.getInputChannel()).keyFor(selector);
          if(key != null) {
            if(logger.isDebugEnabled()) {
              logger.debug("Session " + session + " closed, but selection key for " + 
                "input channel still exists!");
            }
            key.cancel();
          }
        }
      }
      catch(Exception e) {}
      
      // The close action deferred by sessionGuard runs only here, after the entry has left the
      // map.
      if(entry.closeAction != null) {
        logger.debug("Session " + entry.session + " can now be closed"); 
        entry.closeAction.run();
      }
    }
  }
  
  /**
   * Brings the channel's key in line with flags: registers with the session as attachment when
   * none exists, cancels when flags is 0, and otherwise changes interest ops only if they differ.
   * ClosedChannelException and CancelledKeyException are left to updateSessionStatus.
   */
  private void setFlags(ChannelSession session, SelectableChannel channel, int flags) 
    throws java.nio.channels.ClosedChannelException, java.nio.channels.CancelledKeyException {
      
    if(channel == null) return;
    
    SelectionKey key = channel.keyFor(selector);
    if(key==null) {
      if(flags != 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Registering selection key with flags " + flags + " for session "+session.getName());
        }
        key = channel.register(selector, flags, session);
      }
    }
    else {
      if(flags == 0) {
        if(logger.isDebugEnabled()) {
          logger.debug("Cancelling selection key for session "+session.getName());
        }
        key.cancel();
      }
      else {
        int ops = key.interestOps();
        if(ops != flags) {
          if(logger.isDebugEnabled()) {
            logger.debug("Setting flags " + flags + " for session "+session.getName());
          }
          key.interestOps(flags);
        }
      }
    }
  }
  
  /**
   * Looks up the entry and, when create is true, builds one, installs sessionGuard, and registers
   * a close action. That action marks the entry fully closed and removed and queues a status
   * update so the selector thread cleans it up. Exceptions are printed and the result may then be
   * null.
   */
  private SessionEntry getEntry(ChannelSession session, boolean create) {
    SessionEntry entry = null;
    try {  
      synchronized(entries) {
        entry = (SessionEntry) entries.get(session);
    
        if(entry == null && create) {
          entry = new SessionEntry(session);
          session.setSessionGuard(sessionGuard);
          
          entries.put(session, entry);
          final SessionEntry e = entry;
          entryCountWatch.updateValue(1);
          
          session.addCloseAction(new Closure() {
            public void execute(Object obj) {
              synchronized(e) {
                if(logger.isDebugEnabled()) {
                  logger.debug("Session " + session + " closed, marking it removed");
                }
                e.inputClosed = true;
                e.outputClosed = true;
                e.removed = true;
                sessionStatusUpdated(session);
              }
            }
          });
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return entry;
  }
  
  private void printEntries() {
    synchronized(entries) {
      Iterator iter = entries.values().iterator();
      while(iter.hasNext())
        ((SessionEntry) iter.next()).print(System.err);
    }
  }
  
  /**
   * Diagnostic comparison of three byte totals that should agree: the sum of outputQueueSize, the
   * bytes actually remaining in queued buffers, and the write-queue watch value. Per-entry details
   * are printed whenever any queued bytes exist.
   */
  public void sanityCheck() {
    long totalQueue = 0;
    long inBuffers = 0;
    
    synchronized(entries) {
      Iterator iter = entries.values().iterator();
      while(iter.hasNext()) {
        SessionEntry e = (SessionEntry) iter.next();
        totalQueue += e.outputQueueSize;
        
        Iterator bufIter = e.queue.iterator();
        while(bufIter.hasNext()) {
          ByteBuffer b = (ByteBuffer) bufIter.next();
          if(b != null) inBuffers += b.remaining();
        }
      }
    }
    
    System.err.println("Buffers: " + inBuffers + " queueSizeSum: " + totalQueue +
      " watchdog: " + writeQueueWatch.getCurrentValue());
    
    if(inBuffers > 0) {
      synchronized(entries) {
        Iterator iter = entries.values().iterator();
        while(iter.hasNext()) {
          SessionEntry e = (SessionEntry) iter.next();
          if(e.outputQueueSize > 0) e.printQueueInfo(System.err);
        }
      }
    }
  }
  
  /**
   * Opens the selector lazily; later calls return the existing instance.
   */
  private Selector getSelector() {
    try {
      if (selector == null) {
        selector = SelectorProvider.provider().openSelector();
      }
    
    } catch (IOException e) {
      logger.debug("Exception occured " + e.getMessage());
    }

    return selector;
  }
  
  /**
   * The select loop; one instance is run by start on its own thread.
   */
  class Writer implements Runnable {
    boolean active = true;
    
    /**
     * The wakeup makes a blocked select return so the loop sees active as false.
     */
    public void stop() {
      active = false;
      selector.wakeup();
      synchronized(selector) { selector.notifyAll(); }
    }
    
    /**
     * Each pass runs the periodic entry check and load report, drains the change set and applies
     * it, then selects for at most ENTRY_CHECK_INTERVAL. Ready keys are handled next. Repeated
     * empty selects cause short sleeps.
     */
    public void run() {
      int zeroCount = 0;
      int updateVersion = 0;
      
      long lastCheck = System.currentTimeMillis();
      long lastLoadReport = System.currentTimeMillis();
      
      while(active) {
        long now = System.currentTimeMillis();
        // Strictly greater, so with the 5000 ms default the check runs on the first pass after
        // more than 5000 ms.
        if(now - lastCheck > ENTRY_CHECK_INTERVAL) {
          checkEntries();
          lastCheck = now;
        }
        
        // Load is reported as a percentage; for example, a load of 0.37 is set as 37.
        if(now >= (lastLoadReport+LOAD_REPORT_INTERVAL)) {
          loadWatch.setValue((int) Math.round(workingTime.getLoad()*100));
          lastLoadReport = now;
        }
        
        Object[] updatedSessions = null;
        selectLoopWatch.addOperation();
        selectPhaseWatch.setValue(0);
        
        // Draining and entering state 1 happen under one lock, so every session added later either
        // gets a wakeup or is seen in the next drain.
        synchronized(selectStateLock) {  
          selectState = 1; // "Polling"
          updatedSessions = changes.removeAll();
        }
        
        selectPhaseWatch.setValue(1);
        
        if(updatedSessions != null) {
          updateVersion++;
          
          if (logger.isDebugEnabled()) {
            logger.debug("Updated sessions: " + updatedSessions.length);
          }
          
          for (int i=0; i<updatedSessions.length; i++) {
            ChannelSession s = (ChannelSession) updatedSessions[i];
            updateSessionStatus(s, updateVersion);
          }
        }
        
        try {
          selectPhaseWatch.setValue(2);
          
          selectKeyWatch.setValue(selector.keys().size());
          
          setSelectState(2); // "Selecting"
          
          if (logger.isDebugEnabled()) {
            logger.debug("Going to select (" + selector.keys().size() + " possible keys)...");
          }
          
          // Time blocked in select counts as idle for the load figure.
          workingTime.setWorking(false);
          // The timeout bounds the wait so the entry checks still run when no channel is ready and
          // no wakeup arrives.
          int keys = selector.select(ENTRY_CHECK_INTERVAL);
          workingTime.setWorking(true);
          
          selectPhaseWatch.setValue(3);
          
          setSelectState(3); // "Selected"
          
          if (logger.isDebugEnabled()) {
            logger.debug("Select returned " + keys);
          }
          
          if (keys>0) {
            selectPhaseWatch.setValue(4);
            
            setSelectState(4); // "Operating"
            
            handleReadyKeys();
            
            zeroCount = 0;
            
          } else {
            selectPhaseWatch.setValue(5);
            zeroCount++;
            if (logger.isDebugEnabled()) {
              logger.debug(System.currentTimeMillis() + "\tSelect returned zero (" + zeroCount 
                + ") keys=" + selector.keys().size());
            }
            
            // Back-off for select returning 0 many times in a row, which a wakeup with nothing
            // ready also causes. From the 11th zero the loop sleeps zeroCount ms, capped at 50:
            // the 11th sleeps 11 ms, and the 60th sleeps 50 ms. Any non-empty select resets the
            // count.
            if(zeroCount>10) {
              selectSleepWatch.addOperation();
              try { Thread.sleep(Math.min(zeroCount, 50)); } catch(Exception e) {}
              
              // Logged once per streak, when the count reaches exactly 50.
              if(zeroCount==50) {
                logger.debug("Select has returned " + zeroCount + 
                  " zeros in a row, keys: " + selector.keys().size());
              }
            }
          }
        } catch (java.nio.channels.ClosedSelectorException closed) {
          // Exceptions do not end the loop; only stop clears active.
          logger.warn("The network interface was lost, trying to reinitialize");
        } catch (Exception e) {
          logger.debug("Exception occured "+e.getMessage());
        }
        
        selectPhaseWatch.setValue(6);
      }
     
    }
    
    /**
     * Each key is removed from the selected set before handling so it is not processed again on
     * the next select. Writing is tried before reading, and a failure closes only the direction
     * that failed.
     */
    private void handleReadyKeys() throws IOException {
      Set readyKeys = selector.selectedKeys();

      Iterator i = readyKeys.iterator();
      while (i.hasNext()) {
        SelectionKey key = (SelectionKey)i.next();
        i.remove();
        
        ChannelSession session = (ChannelSession) key.attachment();
        
        try {
          boolean writeable = key.isWritable();
          if(writeable) writeSession(session);
        } catch (Exception e) {
          if(logger.isDebugEnabled()) {
            logger.debug("Writing caused exception " + e.getMessage() + 
              ", closing output of session " + session);
          }
          closeOutput(session);
        }
        
        try {
          boolean readable = key.isReadable();
          if(readable) readSession(session);                  
        } catch (Exception e) {
          if(logger.isDebugEnabled()) {
            logger.debug("Reading caused exception " + e.getMessage() + 
              ", closing input of session " + session);
          }
          closeInput(session);
        }
      }
    }
    
  }
  
  /**
   * Sends from the head of the queue. A null head is the close marker, so the output is closed
   * instead of written. A partial write leaves the buffer at the head for the next write
   * readiness.
   */
  private void writeSession(ChannelSession session) throws Exception {
    if(logger.isDebugEnabled()) {
      logger.debug("Writing to session " + session.getName());
    }

    SessionEntry entry = getEntry(session, false);
    if(entry == null) { return; }
    
    WritableByteChannel channel = session.getOutputChannel();
    
    ByteBuffer buffer = null;
    
    synchronized(entry) {
      buffer = entry.queue.isEmpty() ? 
        null : (ByteBuffer) entry.queue.getFirst();
      
    }
    
    if(buffer == null) {
      closeOutput(entry);
    }
    else {
      if(logger.isDebugEnabled()) {
        logger.debug("Trying to write " + buffer.remaining() + 
          " bytes for session "+session.getName());
      }
      
      int count = -1;
      // The write runs without the entry lock so other threads can keep queueing; only this thread
      // removes from the head.
      count = channel.write(buffer);
     
      synchronized(entry) {
        if(count>0) {
          entry.outputQueueSize -= count;
          writeQueueWatch.updateValue(-count);
          
          entry.totalWritten += count;
          bytesWrittenWatch.addOperation(count);
          
          long now = System.currentTimeMillis();
          entry.session.setLastWriteTime(now);
          entry.lastWrite = now;
          entry.writeFlagUpTime = 0;
          
          // Once the queue drops back under the limit, the full-queue clock stops. For example,
          // with 110000 queued and 20000 written, 90000 remains below 100000 and outputFullTime is
          // reset.
          if(entry.outputFullTime > 0 && entry.outputQueueSize < MAX_OUTPUT_QUEUE_SIZE) {
            entry.outputFullTime = 0;                 
          }
        }
        
        // An emptied queue triggers a status update so write interest is dropped; otherwise select
        // would keep reporting the channel writable.
        if(buffer.remaining() == 0) {
          entry.queue.removeFirst();
          
          if(entry.queue.isEmpty()) {
            sessionStatusUpdated(session);
          }        
        }
      }
      
      if(logger.isDebugEnabled()) {
        logger.debug("Wrote " + count + " bytes for session "
            + session.getName() + "(total: " + entry.totalWritten + 
            "), " + buffer.remaining() + " remaining, total: "+entry.outputQueueSize);
      }
    }
  }

  /**
   * Reads at most READ_BLOCK_SIZE bytes into a new buffer and passes it, flipped, to the handler.
   * An IOException during the read is treated like end of stream.
   */
  private void readSession(ChannelSession session) throws Exception {
    
    SessionEntry entry = getEntry(session, false);
    if(entry == null) return;
    
    ReadableByteChannel channel;
    ByteBufferHandler bufferHandler;
    
    synchronized(entry) {
      if(entry.inputClosed) {
        logger.error("Reading from session " + session.getName() + " BUT INPUT IS CLOSED!");
      }
      
      channel = session.getInputChannel();
      bufferHandler = session.getBufferHandler();
    }
    
    // A fresh buffer per read lets the handler hold on to it without it being overwritten.
    ByteBuffer buffer = ByteBufferAllocator.allocate(READ_BLOCK_SIZE);

    int count = -1;
    try {
      count = channel.read(buffer);
    } catch (java.io.IOException e) {
      logger.debug("Exception occured: " + e.getMessage());
    }
    
    buffer.flip();
    
    if(count>0) {
      bytesReadWatch.addOperation(count);
      
      synchronized(entry) {
        entry.totalRead += count;
        long now = System.currentTimeMillis();
        entry.lastRead = now;
        entry.session.setLastReadTime(now);
        // A read restarts the read-timeout clock only while reading is requested.
        entry.readFlagUpTime = entry.reading ? now : 0;
        
        if(logger.isDebugEnabled()) {
          logger.debug(count + " bytes read (total: " + entry.totalRead + ") from session "+session.getName());
        }
      }
      
      // Spy.enter and exit bracket the handler call, using the handler's class name.
      if(bufferHandler != null) {
        int spyID = Spy.enter("MultiChannelService:ByteBufferHandler.handle", 
            bufferHandler.getClass().getName());
        
        bufferHandler.handle(buffer);
        
        Spy.exit(spyID);
      }
    }
    else {
      // A count of 0 does nothing. A negative count, or a read that threw, closes input and sends
      // handle(null) to the handler.
      if(count<0) {
        if(logger.isDebugEnabled()) {
          logger.debug("EOF read from session " + session.getName());
        }
        closeInput(entry);
      }
    }
  }
  
  /**
   * Used by the timeout checks to end both directions under one entry lock.
   */
  private void closeInputAndOutput(SessionEntry entry) {
    synchronized(entry) {
      closeOutput(entry);
      closeInput(entry);
    }
  }
    
  /**
   * Marks the output closed, discards all queued data and any close marker, and shuts the
   * channel's output. Marking it first makes later writes ignored.
   */
  private void closeOutput(SessionEntry entry) {
    synchronized(entry) {
      entry.outputClosed = true;
      WritableByteChannel channel = entry.session.getOutputChannel();
      
      // Subtracts the discarded bytes from the watch before the count is cleared, so the watch
      // stays consistent.
      writeQueueWatch.updateValue(-((int) entry.outputQueueSize));
      
      entry.queue.clear();
      entry.outputQueueSize = 0;

    
    try {
        // Socket channels get their output shut down instead of being closed
        if (channel instanceof SocketChannel) {
          if (logger.isDebugEnabled()) {
            logger.debug("Channel was a SocketChannel, casting and calling shutdownOutput");
          }
          ((SocketChannel)channel).socket().shutdownOutput();
        } else {
          channel.close();
        }
      } catch (IOException e) {
        logger.debug("Exception occured " + e);
      }
      
      // The status update lets the selector thread drop write interest and, if input is also
      // closed, remove the entry.
      sessionStatusUpdated(entry.session);
    }
  }
  
  /**
   * Marks input closed once and notifies the handler with null as the end-of-input signal.
   */
  private void closeInput(SessionEntry entry) {
    if(logger.isDebugEnabled()) {
      logger.debug("Closing input of " + entry);
    }
    
    ByteBufferHandler bufferHandler;
    
    synchronized(entry) {
      // Calling this again is harmless: the early return keeps the handler from seeing a second
      // null.
      if(entry.inputClosed) return;
      entry.inputClosed = true;
      sessionStatusUpdated(entry.session);
      bufferHandler = entry.session.getBufferHandler();
    }
    
    // The handler is called outside the entry lock, so its code runs without holding this entry's
    // monitor.
    if(bufferHandler != null) {
      bufferHandler.handle(null);
    }
  }
  
  /**
   * Session-keyed form used when an I/O error happens on a ready key; a session with no entry is
   * ignored.
   */
  private void closeOutput(ChannelSession session) {
    if(logger.isDebugEnabled()) {
      logger.debug("Closing output of " + session);
    }
    
    SessionEntry entry = null;
    synchronized(entries) {
      entry = (SessionEntry) entries.get(session);
    }
    
    if(entry != null) {
      closeOutput(entry);
    }
  }
  
  /**
   * Session-keyed counterpart of closeInput(SessionEntry); a session with no entry is ignored.
   */
  private void closeInput(ChannelSession session) {
    if(logger.isDebugEnabled()) {
      logger.debug("Closing input of " + session);
    }
    
    SessionEntry entry = null;
    synchronized(entries) {
      entry = (SessionEntry) entries.get(session);
    }
    
    if(entry != null) {
      closeInput(entry);
    }
  }
  
}
