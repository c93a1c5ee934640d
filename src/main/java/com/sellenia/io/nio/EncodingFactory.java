/*
 * Creates the channel reader and writer for one encoding, each bound to a channel and a
 * TextContext, and returns them as this package's abstract base types.
 */
package com.sellenia.io.nio;

import com.sellenia.io.text.TextContext;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public interface EncodingFactory {
    AbstractByteChannelReader createReader(ReadableByteChannel channel, 
                                           TextContext context);
    AbstractByteChannelWriter createWriter(WritableByteChannel channel,
                                           TextContext context);
}
