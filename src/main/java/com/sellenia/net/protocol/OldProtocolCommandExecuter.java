/*
 * Connects one session to its decoder and encoder. initialize builds both from an encoding factory
 * and wraps the encoder in an object writer over the shared channel writer. It creates a
 * ReceivedObjectHandler through the factory service, hands it the decoder and two closures, and
 * binds the object writer to the session; start() then begins reading. Decoded objects reach
 * CommandExecuter, which runs each ProtocolCommand against the session and writes its non-null
 * replies. Parse errors reach ParseErrorHandler, which writes back a ProtocolParseError. Instances
 * come from the nested Factory, since the constructor is private.
 */
package com.sellenia.net.protocol;

import com.sellenia.encoded.ProtocolParseError;
import com.sellenia.factory.ObjectFactory;
import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.AbstractByteChannelReader;
import com.sellenia.io.nio.AbstractByteChannelWriter;
import com.sellenia.io.nio.EncodingFactory;
import com.sellenia.io.text.TextContext;
import com.sellenia.net.nio.MultiChannelWriter;
import com.sellenia.net.session.ChannelSession;
import com.sellenia.net.util.DefaultMultiChannelObjectWriter;
import com.sellenia.net.util.MultiChannelObjectWriter;
import com.sellenia.net.util.ReceivedObjectHandler;

import java.nio.channels.WritableByteChannel;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;

/**
 * Class used to execute commands for a protocol. Provides a highest-level access to
 * the protocol middleware. Each session must have (at least) one protocol command executer.
 * 
 * 
 */
public class OldProtocolCommandExecuter
{
    private ChannelSession session;
	private ReceivedObjectHandler receiver;
	private MultiChannelObjectWriter objectWriter;
    private CommandExecuter executer = new CommandExecuter();
    private ParseErrorHandler parseErrorHandler = new ParseErrorHandler();
	private MultiChannelWriter channelWriter;
	private ObjectFactoryService factoryService;
    private ProtocolSniffer sniffer;
    private Logger logger = Logger.getLogger("com.sellenia.net.protocol");

    /**
     * Only the nested Factory calls this, passing the services it looked up; the sniffer may be
     * null.
     */
    private OldProtocolCommandExecuter( MultiChannelWriter writer,
                                     ObjectFactoryService factoryService,
                                     ProtocolSniffer sniffer )
    {
		this.channelWriter = writer;	
		this.factoryService = factoryService;
        this.sniffer = sniffer;
    }
    
    /**
     * Must run before start(). The writer and receiver are created before sniffers are attached,
     * because the sniffers are added to them. Any exception is printed and not rethrown.
     */
    public void initialize( ChannelSession session, EncodingFactory encoding, TextContext context )
    {
		try
		{
			this.session = session;
			AbstractByteChannelWriter encoder = encoding.createWriter( null, context );
			AbstractByteChannelReader decoder = encoding.createReader( null, context );
			objectWriter = new DefaultMultiChannelObjectWriter( channelWriter, encoder );
			receiver = (ReceivedObjectHandler)factoryService.createObject( ReceivedObjectHandler.class.getName() );
			receiver.initialize( session, decoder, executer, parseErrorHandler );
            
			// Bound by class so other code holding the session can look up this writer.
			session.bind( MultiChannelObjectWriter.class, objectWriter );

            // The sniffer service is optional, and either sniffer channel may be null and is then
            // skipped.
            if ( sniffer != null )
            {
                WritableByteChannel inputSniffer = sniffer.createInputSniffer(session);
                if ( inputSniffer != null )
                    receiver.addSniffer( inputSniffer );
                WritableByteChannel outputSniffer = sniffer.createOutputSniffer(session);
                if ( outputSniffer != null )
                    objectWriter.addSniffer( outputSniffer );
            }
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }

	public void start()
	{
		// Reading begins only here, after initialize has created the receiver.
		receiver.startReading();
	}

    class CommandExecuter implements Closure 
    {
        /**
         * Null marks end of input and is only logged, and an object that is not a ProtocolCommand
         * is logged as an error. Null entries among the replies are skipped: replies {a, null, b}
         * write a, then b. Exceptions from the command or the writes are printed and not passed
         * on.
         */
        public void execute( Object obj )
        {
            if ( obj == null )
            {
                logger.debug( "Got EOF for session " + session.getName() );
            }
            else if (! (obj instanceof ProtocolCommand) )
            {
                logger.error( "Not a ProtocolCommand (" + obj.getClass().getName() + ")" );
            }
            else
            {
                ProtocolCommand command = (ProtocolCommand)obj;
                logger.debug( "Executing ProtocolCommand " + command.getClass().getName() );
                try
                {
                    Object[] replies = command.execute( session );
                    if ( replies != null )
                    {
                        for ( int i=0; i < replies.length; i++ )
                        {
                            if ( replies[i] != null )
                                objectWriter.writeObject( replies[i], session );
                        }
                    }
                }
                catch ( Exception e )
                { e.printStackTrace(); }
            }
        }
    }
    
    class ParseErrorHandler implements Closure
    {
        /**
         * The message is cast to String and sent to the client as a ProtocolParseError over this
         * session's writer.
         */
        public void execute( Object errorMsg )
        {
            try
            {
                objectWriter.writeObject( new ProtocolParseError( (String)errorMsg),
                    session );
            }
            catch ( Exception e )
            { e.printStackTrace(); }
        }
    }

    /**
     * service() must run before initialize(), which registers this factory with the factory
     * service under this class name and "default". The sniffer is looked up only when the manager
     * has one. createObject ignores objectType and returns a new executer on each call.
     */
    public static class Factory implements ObjectFactory, Serviceable, Initializable 
    {
        private ObjectFactoryService factoryService;
        private MultiChannelWriter writer;
        private ProtocolSniffer sniffer;

		public void service( ServiceManager manager ) throws ServiceException
		{
        	factoryService = (ObjectFactoryService)manager.lookup( ObjectFactoryService.ROLE );
        	writer = (MultiChannelWriter)manager.lookup( MultiChannelWriter.ROLE );
            if ( manager.hasService( ProtocolSniffer.ROLE ))
                sniffer = (ProtocolSniffer)manager.lookup( ProtocolSniffer.ROLE );
		}

		public void initialize() throws Exception 
		{
			factoryService.register( OldProtocolCommandExecuter.class.getName(),
                        "default", this );
		}
		
        public Object createObject( String objectType )
        {
            return new OldProtocolCommandExecuter( writer,
                factoryService, sniffer );
        }
    }
}
