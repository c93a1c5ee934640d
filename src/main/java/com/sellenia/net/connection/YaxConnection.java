package com.sellenia.net.connection;

import com.sellenia.net.util.HandshakeUtil;
import com.sellenia.security.Mandate;

import java.io.IOException;
import java.net.Socket;

/**
 * Connection that performs a YAX handshake every time
 * the connection is established.
 * 
 */
public abstract class YaxConnection extends Connection
{
    /**
     * Handshake state, not yet authenticated
     */
    public final static int NOT_AUTHENTICATED = 0;

    /**
     * Handshake state, waiting for an authentication request
     */
    public final static int WAIT_AUTHENTICATION_REQUEST = 1;

    /**
     * Handshake state, waiting for an authentication reply
     */
    public final static int WAIT_AUTHENTICATION_REPLY = 2;

    /**
     * Handshake state, authenticated
     */
    public final static int AUTHENTICATED = 3;

    private String authenticationRequest = null;
    private int authenticationState = NOT_AUTHENTICATED;
    /**
     * True only for a connection built from an accepted socket.
     */
    private boolean serverSide;

    private String password = ""; 
    private Mandate mandate = new Mandate();

    private String protocolName = "YAX";
    private int protocolVersion = 2;
    private String encoding = "text";
    private int timeout = 30000; 
    
    /**
     * Constructor for the class, create connection. 
     * 
     * @param host host to connect to
     * @param port port to connect to
     */
    public YaxConnection(
        final String host,
        final int port)
    {
        super(host,port);
        serverSide = false;        
    }

    /**
     * Create connection on server side
     * 
     * @param socket Socket
     */
    public YaxConnection(Socket socket)
    {
        super(socket);
        serverSide = true;
    }

    /**
     * Used on the next handshake, which runs on every connect.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setMandate(Mandate mandate) {
        this.mandate = mandate;
    }
    
    /**
     * Used on the next handshake, which runs on every connect.
     */
    public void setProtocol(String protocolName,int protocolVersion,String encoding) {
        this.protocolName = protocolName;
        this.protocolVersion = protocolVersion;
        this.encoding = encoding;
    }
    

    /**
     * Performs the handshake over the socket channel.
     * 
     * @throws SecurityException if the handshake fails
     * @throws IOException
     */
    protected void authenticate() throws SecurityException, IOException {
        // Runs on every connect or reconnect. A false result becomes a SecurityException, so run
        // reports a CONNECTING failure, closes the socket, sets BROKEN and retries after the
        // interval.
        if (!HandshakeUtil.shakeHands(this.socketChannel,protocolName,protocolVersion,encoding,password,mandate,timeout)) {
            throw new SecurityException("Handshake failed");            
        }
    }
}
