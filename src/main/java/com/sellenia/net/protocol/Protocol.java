package com.sellenia.net.protocol;

import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * Represents a high-level protocol.
 *
 * 
 */
public interface Protocol 
{
    /**
     * Status codes 0 to 5, each distinct.
     */
    public final int PASSWORD_OR_MANDATE_ERROR = 0;
    public final int LICENSE_VIOLATION  = 1;
    public final int WRONG_PROTOCOL     = 2;
    public final int INVALID_PARAMETERS = 3;
    public final int SESSION_FAILED     = 4;
    public final int SESSION_OK         = 5;

    /** Gets the name of the protocol. */
    String getName();
    
    /** Gets the version of the protocol */
    int getVersion();
    
    /** Checks whether this protocol supports the given version */
    boolean supportsVersion( int version );
    
    /** Checks whether this protocol supports the given encoding */
    boolean supportsEncoding( String encoding );

    /** Checks whether the user is allowed to use this protocol with the given security mandate */
    boolean checkRights( Properties mandate );
    
    /** Starts a session in the given socket channel */
    void startSession( SocketChannel socketChannel, int version, String encoding, Properties parameters );

    /**
     * Starts a session in the given input stream.
     * 
     * This method blocks until all the session is read!
     */
    void startSession( InputStream in, int version, String encoding, Properties parameters );

}
