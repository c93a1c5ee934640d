/*
 * Server side of a connection handshake. Both sides exchange HELLO with a random key. The peer's
 * TALK must then carry a protocol name, version, encoding and a checksum built from the server's
 * key, the password and the mandate checksum. Once check() accepts the protocol, encoding and
 * rights, the server answers TALK with a checksum over the peer's key and hands the channel to
 * that protocol's session. configure must run first, since it sets the password, checksum and
 * timeout.
 */
package com.sellenia.net.protocol;

import com.sellenia.net.util.Handshaker;
import com.sellenia.security.MandateUtil;
import com.sellenia.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * The server side of the handshake that {@link com.sellenia.net.util.HandshakeUtil}
 * performs: HELLO both ways, then TALK with the protocol, encoding and password checksum.
 */
public class DefaultGateKeeper extends AbstractGateKeeper implements Configurable
{
    /**
     * Both secrets enter the checksums in each direction, so TALK passes only if the peer computed
     * with the same values.
     */
    private String password;
    private String mandateCheckSum;
    private int timeout;

    public void configure( Configuration configuration ) throws ConfigurationException
    {
        password = SecurityUtil.getPassword( configuration );
        mandateCheckSum = MandateUtil.getMandate( configuration ).getCheckSum();
        // Falls back to 10*1000 = 10000 when gatekeeper/timeout is not set; the same value bounds
        // every waitMessage call.
        timeout = configuration.getChild( "gatekeeper" ).getChild( "timeout" ).getValueAsInteger( 10*1000 );
    }

    public boolean shakeHands( SocketChannel socket ) throws IOException
    {
        Handshaker handshaker = new Handshaker( socket );
        // A new random key for each handshake, so the checksum expected back in TALK differs every
        // time.
        String rand1 = SecurityUtil.createRandomKey();
        handshaker.sendMessage( "HELLO", new String[] { "1", rand1 }, null );
        // The peer's HELLO must carry exactly two attributes, the second being its own random key;
        // its properties are kept as the mandate.
        if ( !handshaker.waitMessage( "HELLO", timeout ) || handshaker.getAttributes().size() != 2 )
            return false;
        String rand2 = (String)handshaker.getAttributes().get( 1 );
        Properties mandate = handshaker.getProperties();
        if ( !handshaker.waitMessage( "TALK", timeout ) )
            return false;
        ArrayList talk = handshaker.getAttributes();
        // TALK needs five attributes with the checksum at index 4. It is tested before the
        // protocol, so a wrong password or mandate gives PASSWORD_OR_MANDATE_ERROR whatever
        // protocol is asked for.
        if ( talk.size() != 5 ||
             !talk.get( 4 ).equals( SecurityUtil.createCheckSum( rand1, password, mandateCheckSum ) ) )
            return fail( handshaker, Protocol.PASSWORD_OR_MANDATE_ERROR );
        int code = check( talk, mandate );
        if ( code != Protocol.SESSION_OK )
            return fail( handshaker, code );

        // Echoes the protocol, version and encoding, then "MD5" and a checksum over the peer's key
        // rand2, so the peer can check the server in turn.
        String[] reply = new String[] { (String)talk.get( 0 ), (String)talk.get( 1 ), (String)talk.get( 2 ),
            "MD5", SecurityUtil.createCheckSum( rand2, password, mandateCheckSum ) };
        handshaker.sendMessage( "TALK", reply, null );
        logger.info( "Starting session " + talk.subList( 0, 3 ) + " for " + socket.socket().getRemoteSocketAddress() );
        // findProtocol is not null and the version parses here, because check returned SESSION_OK
        // for the same values.
        findProtocol( reply[0], Integer.parseInt( reply[1] ) ).startSession( socket, Integer.parseInt( reply[1] ), reply[2], mandate );
        return true;
    }

    /**
     * Stream variant: it sends nothing and compares no checksum. It reads HELLO for the mandate
     * and a TALK with at least three attributes, and reports any failure only by returning false.
     */
    public boolean shakeHands( InputStream in ) throws IOException
    {
        Handshaker handshaker = new Handshaker( in, null );
        if ( !handshaker.waitMessage( "HELLO", timeout ) )
            return false;
        Properties mandate = handshaker.getProperties();
        if ( !handshaker.waitMessage( "TALK", timeout ) || handshaker.getAttributes().size() < 3 )
            return false;
        ArrayList talk = handshaker.getAttributes();
        if ( check( talk, mandate ) != Protocol.SESSION_OK )
            return false;
        int version = Integer.parseInt( (String)talk.get( 1 ) );
        findProtocol( (String)talk.get( 0 ), version ).startSession( in, version, (String)talk.get( 2 ), mandate );
        return true;
    }

    /** Checks the protocol, encoding and rights that TALK asks for, and returns a FAILURE code or SESSION_OK. */
    private int check( ArrayList talk, Properties mandate )
    {
        Protocol protocol;
        // The order decides the code: a version such as "x1" gives INVALID_PARAMETERS before any
        // lookup, an unknown protocol gives WRONG_PROTOCOL, an unsupported encoding
        // INVALID_PARAMETERS, and missing rights LICENSE_VIOLATION.
        try
        {
            protocol = findProtocol( (String)talk.get( 0 ), Integer.parseInt( (String)talk.get( 1 ) ) );
        }
        catch ( NumberFormatException e )
        {
            return Protocol.INVALID_PARAMETERS;
        }
        if ( protocol == null )
            return Protocol.WRONG_PROTOCOL;
        if ( !protocol.supportsEncoding( (String)talk.get( 2 ) ) )
            return Protocol.INVALID_PARAMETERS;
        if ( !protocol.checkRights( mandate ) )
            return Protocol.LICENSE_VIOLATION;
        return Protocol.SESSION_OK;
    }

    /**
     * Logs the code, sends it as a FAILURE line and always returns false, so callers can return
     * its result directly.
     */
    private boolean fail( Handshaker handshaker, int code ) throws IOException
    {
        logger.warn( "Handshake failed: " + code );
        handshaker.sendMessage( "<FAILURE " + code + ">\r\n" );
        return false;
    }
}
