package com.sellenia.net.util;

import com.sellenia.io.nio.ByteChannelObjectWriter;
import com.sellenia.net.nio.MultiChannelWriter;
import com.sellenia.net.session.ChannelSession;

import java.nio.channels.WritableByteChannel;

/**
 * Default implementation for a MultiChannelObjectWriter. An object encoder is
 * used for encoding the objects, and sniffers can be easily added.
 * 
 */
public class DefaultMultiChannelObjectWriter implements MultiChannelObjectWriter {

    /**
     * The multi-channel writer.
     */
    private MultiChannelWriter writer;

    /**
     * The object encoder.
     */
    private ByteChannelObjectWriter encoder;

    /**
     * Channel session writer needed for the session binding.
     */
    private ChannelSessionWriter sessionWriter;

    public DefaultMultiChannelObjectWriter(MultiChannelWriter writer,
        ByteChannelObjectWriter encoder) {
        this.writer = writer;
        this.encoder = encoder;

        // The session writer starts with no session bound; writeObject binds one before each
        // write, so the encoder can be wired to it once here.
        sessionWriter = new ChannelSessionWriter(null, writer);

        encoder.setChannel(sessionWriter);
    }

    /**
     * Writes the object to the given session; a null object closes the
     * session writer.
     */
    public synchronized void writeObject(Object object, ChannelSession session) throws Exception {
        try {
            // The encoder and session writer are shared by every session, so the target session is
            // rebound under this method's lock before any bytes are encoded.
            sessionWriter.setSession(session);

            if (object != null) {
                encoder.writeObject(object);
                encoder.flush();
            }
            else {
                sessionWriter.close();
            }
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
            // The exception is printed and then rethrown, so the caller still sees the failure.
            throw ioe;
        }
    }

    /**
     * Sets the sniffer of the session writer.
     */
    public void addSniffer(WritableByteChannel sniffer) {
        sessionWriter.setSniffer(sniffer);
    }
}
