/*
 * Registers the text encoding under the name "text" and wraps channels in TextByteChannelReader
 * and TextByteChannelWriter, each bound to the given TextContext for resolving type names.
 */
package com.sellenia.io.text;

import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.nio.AbstractEncodingFactory;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class TextEncodingFactory extends AbstractEncodingFactory {

    public TextEncodingFactory() {
        super("text");
    }

    @Override
    public AbstractByteChannelReader createReader(
            ReadableByteChannel readableChannel, TextContext context) {
        return new TextByteChannelReader(context, readableChannel);
    }

    @Override
    public AbstractByteChannelWriter createWriter(
            WritableByteChannel writableChannel, TextContext context) {
        return new TextByteChannelWriter(context, writableChannel);
    }

}
