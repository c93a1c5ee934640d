package com.sellenia.net.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;

/**
 * An object of this interface is registered using the ServiceManager and is used to find
 * protocols to handle a client request.
 * 
 * 
 */
public interface GateKeeper
{
    /** Role name for services implementing this interface */
    String ROLE = GateKeeper.class.getName();

    /**
     * Performs a handshake with the given socket.
     * 
     * @return true if succeeded, false if socket is not in a state where it can be used further
     */
    boolean shakeHands( SocketChannel socket ) throws IOException;
    
    /**
     * Performs a handshake with the given input stream.
     * 
     * @return true if succeeded, false if socket is not in a state where it can be used further
     */
    boolean shakeHands( InputStream in ) throws IOException;

    /**
     * Registers a protocol to be used by handshake system.
     */
    void registerProtocol( Protocol protocol );
    
    /**
     * Unregisters a protocol to be used by handshake system.
     */
    void unregisterProtocol( Protocol protocol );

}
