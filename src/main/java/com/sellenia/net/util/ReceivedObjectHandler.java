package com.sellenia.net.util;

import com.sellenia.io.nio.ByteChannelObjectReader;
import com.sellenia.net.session.ChannelSession;

import java.nio.channels.WritableByteChannel;

import org.apache.commons.collections.Closure;

/**
 * Specifies the ability to read any ByteBufferHandler byte buffers and parse
 * them to objects.
 * 
 */
public interface ReceivedObjectHandler {

    /**
     * Initializes this handler.
     * 
     * @param session
     *            the channel session.
     * @param parser
     *            the parser to parse received data.
     * @param forEachObject
     *            the closure for the each parsed object.
     * @param forEachParseError
     *            closure for each occurred parse error.
     */
    void initialize(ChannelSession session, ByteChannelObjectReader parser, Closure forEachObject,
        Closure forEachParseError);

    /**
     * Starts to read data. Only reads data, when this
     * method is called, until {@link #stopReading()} is called.
     */
    void startReading();

    /**
     * Stops reading data. After this method is called,
     * a {@link #startReading()} call is needed before more data can be read.
     */
    void stopReading();

    /**
     * Adds a sniffer to this handler. The sniffer receives all the incoming
     * data.
     * 
     * @param sniffer
     *            the sniffer.
     */
    void addSniffer(WritableByteChannel sniffer);

    /**
     * Sets the closure for the "for each parsed object".
     * 
     * @param forEachObject
     */
    void setForEachObject(Closure forEachObject);

}
