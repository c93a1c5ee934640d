/*
 * Starts sessions for a named, versioned protocol over a socket channel or an input stream. Each
 * public startSession numbers and names the session, wraps the source in a session object and
 * binds the parameters and protocol identity. The shared startSession then builds a decoder and,
 * unless the session is read-only, an encoder from the encoding service with a context from
 * createContext. It starts a ProtocolCommandExecuter obtained from the factory service.
 * setServices must be called before supportsEncoding or any session start, because both use those
 * services.
 */
package com.sellenia.net.protocol;

import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.nio.EncodingFactory;
import com.sellenia.io.nio.EncodingService;
import com.sellenia.io.text.TextContext;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.net.session.ReadOnlySession;
import com.sellenia.net.session.SocketChannelSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class AbstractProtocol implements Protocol
{
    private String protocolName;
    private int protocolVersion;
    protected org.apache.log4j.Logger logger = Logger.getLogger ("com.sellenia.net.protocol");
	protected EncodingService encodingService;	
	protected ObjectFactoryService factoryService;	
	
	/**
	 * Raised once per started session and appended to the protocol name: the third session of
	 * protocol "chat" is named "chat3", and the first is numbered 1.
	 */
	private int sessionNumber = 0;

    protected abstract TextContext createContext();
    
    public AbstractProtocol( String protocolName, int protocolVersion )
    {
        this.protocolName = protocolName;
        this.protocolVersion = protocolVersion;		
    }
    
    public String getName() { return protocolName; }
    public int getVersion() { return protocolVersion; }
    /**
     * Only the exact version is accepted, so findProtocol in a gatekeeper matches a request to one
     * version of this protocol.
     */
    public boolean supportsVersion( int version )
    {
        return protocolVersion == version;
    }
    
    public boolean supportsEncoding( String encoding )
    {
        return encodingService.getEncoding( encoding ) != null;
    }
	
	public void setServices( EncodingService encodingService, ObjectFactoryService factoryService )
	{
		this.encodingService = encodingService;	
		this.factoryService = factoryService;	
	}
	
    public void startSession( SocketChannel socketChannel, int version, String encoding, Properties parameters )
    {
		try
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Starting session, version=" + version + ", params=" + parameters );

			// The channel is made non-blocking before it is wrapped in a session.
			socketChannel.configureBlocking(false);

			sessionNumber++;
			
			String sessionName = protocolName + sessionNumber;

			SocketChannelSession session = new SocketChannelSession( socketChannel, sessionName );
			initSession( session, parameters );
			startSession( session, encoding );
		}
		catch (Exception e )
		{
			// On any failure the trace is printed and the socket is closed, so no session is left
			// open.
			e.printStackTrace();
		try { socketChannel.close(); } catch ( IOException e2 ) {}
		}
    }

    /**
     * Same steps as the socket variant, but without the blocking change; a failure closes the
     * stream.
     */
    public void startSession( InputStream in, int version, String encoding, Properties parameters )
    {
		try
		{
			if ( logger.isDebugEnabled() )
				logger.debug( "Starting session, version=" + version + ", params=" + parameters );

			sessionNumber++;
			String sessionName = protocolName + sessionNumber;
            
            ReadOnlySession session = new ReadOnlySession( in, sessionName );
            initSession( session, parameters );
			startSession( session, encoding );
		}
		catch (Exception e )
		{
			e.printStackTrace();
			try { in.close(); } catch ( IOException e2 ) {}
		}
    }
    
    /**
     * Binds the parameters under "Mandate", along with the protocol name and the version as a
     * string, and records the start time.
     */
    protected void initSession( ChannelSession session, Properties parameters )
    {
        session.bind( "Mandate", parameters );
        session.bind( "ProtocolName", protocolName );
        session.bind( "ProtocolVersion", Integer.toString( protocolVersion ) );
		session.setStartTime( System.currentTimeMillis() );
    }
    
    /**
     * An unknown encoding leaves encodingFactory null, and the exception that follows propagates
     * to the public startSession that called this, which prints it and closes the source.
     */
    protected void startSession( ChannelSession session, String encoding )
    {
		if ( logger.isDebugEnabled() )
			logger.debug( "Creating encoding (" + encoding + ")..." );
		EncodingFactory encodingFactory = encodingService.getEncoding( encoding );
		TextContext protocolContext = createContext();

        // The flag is set before the encoder is chosen, so a read-only protocol gets no writer; a
        // session already marked read-only also gets none.
        if ( isReadOnly() )
            session.setReadOnly( true );
        
		AbstractByteChannelWriter encoder = session.isReadOnly() ? 
					null : encodingFactory.createWriter( null, protocolContext );
		AbstractByteChannelReader decoder = encodingFactory.createReader( null, protocolContext );

		if ( logger.isDebugEnabled() )
			logger.debug( "Creating executer..." );
		ProtocolCommandExecuter executer = (ProtocolCommandExecuter)
			factoryService.createObject( ProtocolCommandExecuter.class.getName() );


		if ( logger.isDebugEnabled() )
			logger.debug( "Initializing executer..." );
        ErrorMessageFactory errFact = createErrorMessageFactory();
        // ErrorMessageFactory.NULL stands in when a subclass supplies none, so the executer never
        // receives null.
        executer.setErrorMessageFactory( errFact != null ? errFact : ErrorMessageFactory.NULL );
		executer.initialize( session, decoder, encoder );

		if ( logger.isDebugEnabled() )
			logger.debug( "Starting executer..." );
		executer.start();

		if ( logger.isDebugEnabled() )
			logger.debug( "Session READY!" );
    }
    
    /**
     * Hook for subclasses; the default null means the executer gets ErrorMessageFactory.NULL.
     */
    protected ErrorMessageFactory createErrorMessageFactory()
    { return null; }
    
    /**
     * True when both values are null, or when both are present and equal ignoring case; for
     * example, "Yes" against "yes" gives true.
     */
    private boolean checkParameter( String param, String expectedValue, Properties parameters )
    {
        String value = (String)parameters.get( param );
        return (value == null && expectedValue == null) ||
               (value != null && expectedValue != null && value.equalsIgnoreCase( expectedValue ));
    }
    
    /**
     * Default allows every mandate; subclasses override to restrict access.
     */
    public boolean checkRights( Properties mandate )
    { return true; }

    public boolean isReadOnly() { return false; } 
}
