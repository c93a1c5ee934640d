package com.sellenia.net.util;

import com.sellenia.util.switches.DefaultSwitch;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedList;

/**
 * Thread-safe FIFO of received buffers, read as a channel by one reader.
 * read() blocks until data or the end of stream (a null buffer) has been
 * written. The switch is turned off while more than maxReadAhead bytes are
 * buffered, and on again when they have been read. The switch is locked
 * before the pipe, as the switch may write to the pipe when it changes.
 */
public class ByteBufferPipe implements ReadableByteChannel {

    private LinkedList buffers = new LinkedList();
    private int size = 0;
    private boolean endOfStream = false;
    private boolean endRead = false;
    private boolean open = true;

    private DefaultSwitch readSwitch;
    private int maxReadAhead;
    private boolean switchedOff = false;

    public ByteBufferPipe() {
    }

    public void setSwitch(DefaultSwitch readSwitch, int maxReadAhead) {
        this.readSwitch = readSwitch;
        this.maxReadAhead = maxReadAhead;
    }

    /**
     * Adds a buffer to the pipe without copying it; null marks the end of
     * stream.
     */
    public void write(ByteBuffer buf) {
        // The switch is locked outside the pipe, as the class requires; taking them the other way
        // round could deadlock against a switch that writes while changing.
        synchronized (readSwitch) {
            boolean switchOff;
            synchronized (this) {
                if (buf == null) {
                    endOfStream = true;
                } else {
                    buffers.addLast(buf);
                    size += buf.remaining();
                }
                notifyAll();
                // switchedOff makes the switch turn off once per crossing. With maxReadAhead 1000,
                // writes bringing size to 1200 and then 1500 call switchOff() only at 1200.
                switchOff = !switchedOff && size > maxReadAhead;
                if (switchOff) {
                    switchedOff = true;
                }
            }
            // Only the switch lock is held here, so a write the switch makes keeps the
            // switch-then-pipe order.
            if (switchOff) {
                readSwitch.switchOff();
            }
        }
    }

    /**
     * Blocks until data or the end of stream is available.
     * @return the number of bytes read, or -1 at the end of stream
     */
    public int read(ByteBuffer dst) throws IOException {
        // Waits holding only the pipe lock, because wait() releases only this monitor. Waiting
        // inside the switch lock would block every writer, since writers take the switch first.
        synchronized (this) {
            while (open && buffers.isEmpty() && !endOfStream) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
        synchronized (readSwitch) {
            int count = 0;
            boolean switchOn;
            synchronized (this) {
                // Reached with no buffers only when closed or at the end of stream; endRead lets
                // isEmpty() report true from now on.
                if (buffers.isEmpty()) {
                    endRead = true;
                    return -1;
                }
                while (dst.hasRemaining() && !buffers.isEmpty()) {
                    ByteBuffer head = (ByteBuffer) buffers.getFirst();
                    int n = Math.min(head.remaining(), dst.remaining());
                    int limit = head.limit();
                    // Narrows the head to n bytes, because put() throws if the source has more
                    // than dst can take. With 10 bytes in the head and 4 free in dst, 4 move and 6
                    // stay in the head for the next read.
                    head.limit(head.position() + n);
                    dst.put(head);
                    head.limit(limit);
                    if (!head.hasRemaining()) {
                        buffers.removeFirst();
                    }
                    count += n;
                }
                size -= count;
                // Turns the switch back on once, when size is at or below maxReadAhead again.
                switchOn = switchedOff && size <= maxReadAhead;
                if (switchOn) {
                    switchedOff = false;
                }
            }
            if (switchOn) {
                readSwitch.switchOn();
            }
            return count;
        }
    }

    /**
     * @return true if neither data nor an unread end of stream is pending
     */
    public synchronized boolean isEmpty() {
        return buffers.isEmpty() && (!endOfStream || endRead);
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
        notifyAll();
    }
}
