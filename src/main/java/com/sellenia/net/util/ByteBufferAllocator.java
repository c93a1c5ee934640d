package com.sellenia.net.util;

import java.nio.ByteBuffer;

/**
 * Allocates the byte buffers of the I/O code. Buffers are never recycled, as
 * they are handed to other threads and queued.
 */
public final class ByteBufferAllocator {

    /**
     * @return a new empty buffer, position 0 and limit = capacity
     */
    public static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity);
    }
}
