/*
 * Exchanges handshake messages of the form <TYPE attr key="value"> followed by CRLF, over either a
 * socket channel or a plain stream pair. Outgoing messages are built from a type, attributes and
 * properties and written as UTF-8. Incoming messages are read one byte at a time by a small state
 * machine that turns them into tokens. readNextMessage keeps the tokens and type of the most
 * recent message, and getProperties and getAttributes split those tokens on demand into key=value
 * properties and bare attributes. waitMessage reads a message, checks its type and answers with a
 * failure message on timeout, end of stream or mismatch.
 */
package com.sellenia.net.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Generic handshake between YaxClient and YaxServer.
 * 
 */
public class Handshaker {

    private final Charset utf8 = Charset.forName("UTF-8");

    private InputStream in;

    private OutputStream out;

    /**
     * Null when the stream constructor is used; sending, reading and timeout handling each switch
     * on this field between the channel and the plain streams.
     */
    private java.nio.channels.SocketChannel socket;

    // Last message and tokens
    private ArrayList lastMsgTokens = null;

    private String lastMsgType = null;

    private ArrayList lastMsgAttributes = null;

    /**
     * Built together with lastMsgAttributes by initContent and reset by each read, so a non-null
     * value means both lists belong to the current message.
     */
    private Properties lastMsgProperties = null;

    private Logger logger = Logger.getLogger("com.sellenia.net.handshake");

    /**
     * @param socket
     *            socket channel used for reading and sending messages
     */
    public Handshaker(SocketChannel socket) throws IOException {
        // Streams are taken from the channel's socket so that readChar can fall back to blocking
        // stream reads while a socket timeout is set.
        this.in = socket.socket().getInputStream();
        this.out = socket.socket().getOutputStream();

        this.socket = socket;
    }

    /**
     * @param in
     *            message reading input
     * @param out
     *            message sending output
     */
    public Handshaker(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * @param msgType
     *            message type
     * @param attrs
     *            message attributes, can be null
     * @param properties
     *            message properties, can be null
     * @return true, if message succesfully sent
     */
    public boolean sendMessage(String msgType, String[] attrs, Properties properties) {
        try {

            // Example: type HELLO, attrs {"a"} and property k=v give <HELLO a k="v"> followed by
            // CRLF; properties appear in the Properties iteration order, not insertion order.
            StringBuffer buffer = new StringBuffer();
            buffer.append('<');
            buffer.append(msgType);

            if (attrs != null) {
                for (int i = 0; i < attrs.length; i++) {
                    buffer.append(' ');
                    buffer.append(attrs[i]);

                }
            }

            if (properties != null) {
                Iterator iter = properties.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry e = (Map.Entry) iter.next();
                    buffer.append(' ');
                    buffer.append((String) e.getKey());
                    buffer.append('=');
                    // Quotes let a value hold spaces; readTokens drops them again and keeps the
                    // text inside, so k="x y" comes back as the token k=x y.
                    buffer.append("\"" + (String) e.getValue() + "\"");
                }
            }

            buffer.append(">\r\n");

            // Write a message to a socket.
            sendMessage(buffer.toString());

            return true;
        }
        catch (Exception e) {
            // Any failure while building or writing is reported only as false.
            return false;
        }
    }

    public boolean sendMessage(String msg) throws IOException {
        if (out == null)
            return false;

        try {
            if (logger.isDebugEnabled())
                logger.debug("Sending: " + msg);

            if (socket != null) {
                // With a channel the encoded bytes go through one channel write; otherwise the
                // backing array slice of the encoded buffer is written to the stream.
                socket.write(utf8.encode(msg));
            }
            else {
                ByteBuffer encoded = utf8.encode(msg);
                out.write(encoded.array(), encoded.arrayOffset() + encoded.position(), encoded.remaining());
            }

            if (out != null)
                out.flush();
            return true;
        }
        catch (Exception e) {
        }

        return false;
    }

    /**
     * @param expectedType
     *            expected message type description
     * @param milliseconds
     *            timeout in milliseconds
     * @return true if expected message read properly
     * @throws IOException
     */
    public boolean waitMessage(String expectedType, int milliseconds) throws IOException {

        if (logger.isDebugEnabled())
            logger.debug("Waiting for a message of type " + expectedType);

        String msgType = readNextMessage(milliseconds);

        // Null covers a read timeout, end of stream, and a message with no tokens such as <>.
        if (msgType == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("TIMEOUT of EOF");
            }
            // Read timeout
            sendMessage("<FAILURE 6>");
            return false;
        }

        // The type comparison ignores case, so hello matches HELLO.
        if (!msgType.equalsIgnoreCase(expectedType)) {
            if (logger.isDebugEnabled())
                logger.debug("Wrong message type! was: " + msgType + ", expected: " + expectedType);

            sendMessage("<FAILURE 1>");
            return false;
        }

        return true;
    }

    /**
     * @return next message type
     */
    public String readNextMessage(int milliseconds) throws IOException {

        // Clearing the type and properties first means the getters never mix data from the
        // previous message with a new one.
        lastMsgType = null;
        lastMsgProperties = null;

        // the timeout holds for this message only; the stream of a socket honours it
        int soTimeout = socket != null ? socket.socket().getSoTimeout() : 0;
        try {
            if (socket != null)
                socket.socket().setSoTimeout(milliseconds);
            lastMsgTokens = readTokens();
        }
        catch (SocketTimeoutException e) {
            // A timeout in the middle of a message throws away the partial tokens and is reported
            // like end of stream.
            lastMsgTokens = null;
        }
        finally {
            if (socket != null)
                socket.socket().setSoTimeout(soTimeout);
        }

        if ((lastMsgTokens == null) || (lastMsgTokens.size() == 0)) {
            return null;
        }

        lastMsgType = (String) lastMsgTokens.get(0);

        if (logger.isDebugEnabled()) {
            logger.debug("Received tokens: " + lastMsgTokens);
        }

        return lastMsgType;
    }

    /**
     * @return message type of last message
     */
    public String getMessageType() {
        return lastMsgType;
    }

    /**
     * @return message get properties
     */
    public Properties getProperties() {
        if (lastMsgProperties != null) {
            return lastMsgProperties;
        }

        if (lastMsgTokens == null) {
            return null;
        }

        initContent();
        return lastMsgProperties;
    }

    /**
     * @return message attributes
     */
    public ArrayList getAttributes() {
        // Both collections are filled by the same initContent call, so a non-null properties field
        // is enough to show that the attributes are ready.
        if (lastMsgProperties != null) {
            return lastMsgAttributes;
        }

        if (lastMsgTokens == null) {
            return null;
        }

        initContent();
        return lastMsgAttributes;
    }

    /**
     * Initializes null properties and attributes
     */
    private void initContent() {
        lastMsgAttributes = new ArrayList();
        lastMsgProperties = new Properties();

        // Token 0 is the type and is skipped. Example: [SET, ro, mode=fast] gives attributes [ro]
        // and properties {mode=fast}. The split is at the first '=', so a=b=c becomes key a with
        // value b=c, and a repeated key keeps its last value.
        for (int i = 1; i < lastMsgTokens.size(); i++) {
            String str = (String) lastMsgTokens.get(i);

            int pos = str.indexOf('=');

            if (pos >= 0) {
                String key = str.substring(0, pos);
                String value = str.substring(pos + 1);
                lastMsgProperties.put(key, value);
            }
            else {
                lastMsgAttributes.add(str);
            }
        }
    }

    /**
     * @return Tokens in last message
     */
    public ArrayList getTokens() {
        return lastMsgTokens;
    }

    /**
     * Read one character
     */
    public int readChar() throws IOException {
        // A set timeout is only honoured by the socket's stream, so that path is used then.
        // Otherwise one byte is read from the channel, and any count other than 1 is reported as
        // -1 (end of input).
        if (socket == null || socket.socket().getSoTimeout() > 0) {
            return in.read();
        }

        ByteBuffer buf = ByteBufferAllocator.allocate(1);

        int count = socket.read(buf);

        if (count == 1) {

            buf.flip();
            // Masking with 0xFF keeps bytes of 128 and above non-negative, so only -1 ends the
            // read loop.
            return buf.get() & 0xFF;
        }

        return -1;
    }

    /**
     * @return list of word tokens read
     */
    public ArrayList readTokens() throws IOException {
        ArrayList tokens = new ArrayList();
        StringBuffer token = new StringBuffer();

        int state = 0;

        int ch;

        // State - Input - New state:
        //
        // 0 #60(<) 1
        // 0 eof end
        //
        // 1 #62(>) before end
        // 1 #34('"') token, 4
        // 1 otherwise token, 2
        //
        // 2 #62(>) before end, 3
        // 2 whitespace token, 1
        // 2 '"' 4
        // 2 otherwise
        //
        // 3 #10(\n) end
        // 3 otherwise state=3
        //
        // 4 '"' 2
        // 4 otherwise
        //
        while ((state < 9) && ((ch = readChar()) >= 0)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Handshaker got '" + (char) ch + "'");
            }

            switch (state) {
            case 0:
                if (ch == '<') {
                    state = 1;
                }
                else if (!Character.isWhitespace((char) ch)) {
                    logger.info("'<' expected, got '" + (char) ch + "'");
                }
                break;

            case 1:
                if (ch == '>') {
                    // Before end
                    state = 3;
                }
                else if (!Character.isWhitespace((char) ch)) {
                    // Start new token
                    token = new StringBuffer();

                    // An opening quote starts a token in state 4, so "" still yields an empty
                    // token once state 2 meets the next space or '>'.
                    if (ch == '"') {
                        // Quoted text
                        state = 4;
                    }
                    else {
                        token.append((char) ch);
                        state = 2;
                    }
                }
                break;

            case 2:
                if (ch == '>') {
                    // No more tokens
                    if (token != null) {
                        tokens.add(token.toString());
                        token = null;
                    }
                    // Before end...
                    state = 3;

                }
                else if (Character.isWhitespace((char) ch)) {
                    // End of token
                    tokens.add(token.toString());
                    token = null;
                    state = 1;
                }
                else if ('"' == (char) ch) {
                    // Start quoted text
                    state = 4;
                }
                else {
                    token.append((char) ch);
                }
                break;

            case 3:
                if (ch == '\n') {
                    // Command ends with a newline
                    state = 9;
                }
                break;

            case 4:
                if ('"' == (char) ch) {
                    // End quoted text
                    state = 2;
                }
                else {
                    token.append((char) ch);
                }
                break;

            }
        }

        return tokens;
    }
}
