/*
 * Supplies the XML text encoding: a factory registered under the name "xml" that pairs a byte
 * channel with a text context to build an XML reader or writer, which resolve node type names
 * through that context.
 */
package com.sellenia.io.text;

import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.nio.AbstractEncodingFactory;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * EncodingFactory which returns XMLByteChannel{Reader,Writer}s.
 */
public class XMLEncodingFactory extends AbstractEncodingFactory
{

    public XMLEncodingFactory()
    {
        super("xml");
    }

    public AbstractByteChannelReader createReader(ReadableByteChannel channel,
                                                  TextContext context)
    {
        // The reader and writer constructors take the context first and the channel second, the
        // reverse of this method's parameter order.
        return new XMLByteChannelReader(context, channel);
    }

    public AbstractByteChannelWriter createWriter(WritableByteChannel channel,
                                                  TextContext context)
    {
        return new XMLByteChannelWriter(context, channel);
    }

}
