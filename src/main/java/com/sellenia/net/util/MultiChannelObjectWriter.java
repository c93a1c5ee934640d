package com.sellenia.net.util;

import com.sellenia.net.session.ChannelSession;

import java.nio.channels.WritableByteChannel;

/**
 * Interface that specifies the ability to write multiple java objects to a non
 * blocking (NIO) channel(s).
 * 
 * 
 */
public interface MultiChannelObjectWriter {

    /**
     * Writes the given object to the channel session. Null argument means that
     * all written objects have been read and the channel session should be
     * closed.
     * 
     * @param object
     *            the object, can be null.
     * @param session
     *            channel session.
     * @throws Exception
     *             when an exception occurs during writing the object.
     */
    void writeObject(Object object, ChannelSession session) throws Exception;

    /**
     * Adds a sniffer to the writer. This sniffer is called whenever data is
     * written to a channel.
     * 
     * @param writableByteChannel
     *            the sniffer.
     */
    void addSniffer(WritableByteChannel writableByteChannel);

    /**
     * A MultiChannelObjectWriter that does nothing. Used typically when objects
     * should not be written.
     */
    MultiChannelObjectWriter NULL = new MultiChannelObjectWriter() {

        // Discards every object. A null object does not close the session here.
        public void writeObject(Object object, ChannelSession session) throws Exception {
        }

        // Sniffers are dropped and never see any data.
        public void addSniffer(WritableByteChannel writableByteChannel) {}
    };

}
