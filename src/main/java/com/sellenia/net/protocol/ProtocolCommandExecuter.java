/*
 * Turns objects decoded from a session into executed protocol commands and writes their replies
 * back to the same session. The nested Factory is registered with the object factory service. It
 * builds each executer with the shared multi-channel writer and the optional sniffer. initialize()
 * then creates a ReceivedObjectHandler, which feeds decoded objects to CommandExecuter and
 * parse-error messages to ParseErrorHandler. Both closures write through the
 * MultiChannelObjectWriter that is bound into the session, so initialize() must run before
 * start(), which begins reading.
 */
package com.sellenia.net.protocol;

import com.sellenia.factory.ObjectFactory;
import com.sellenia.factory.ObjectFactoryService;
import com.sellenia.io.nio.ByteChannelObjectReader;
import com.sellenia.io.nio.ByteChannelObjectWriter;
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
 * Executes ProtocolCommands and sends their responses using the session's 
 * MultiChannelObjectWriter.
 */
public class ProtocolCommandExecuter {

    private ChannelSession session;
    private MultiChannelObjectWriter objectWriter;
    private ReceivedObjectHandler receiver;
    private CommandExecuter executer = new CommandExecuter();
    private ParseErrorHandler parseErrorHandler = new ParseErrorHandler();
    /**
     * Read on each parse error rather than captured at initialize(), so it may be set before or
     * after initialize(). While it is null, parse errors produce no reply.
     */
    private ErrorMessageFactory errorMsgFactory = null;
    private MultiChannelWriter channelWriter;
    private ObjectFactoryService factoryService;
    private ProtocolSniffer sniffer;
    private Logger logger = Logger.getLogger("com.sellenia.net.protocol");
    
    /**
     * Private: instances come only from Factory.createObject, which passes in the services the
     * factory looked up.
     */
    private ProtocolCommandExecuter(MultiChannelWriter writer, 
    		ObjectFactoryService factoryService, ProtocolSniffer sniffer) {
        channelWriter = writer;
        this.factoryService = factoryService;
        this.sniffer = sniffer;
    }

    public void initialize(ChannelSession session,
            ByteChannelObjectReader reader,
            ByteChannelObjectWriter writer) {
    	try {
            this.session = session;
            receiver = (ReceivedObjectHandler) 
            	factoryService.createObject(ReceivedObjectHandler.class.getName());
            // The handler receives the two closures declared below: decoded objects go to executer
            // and parse errors go to parseErrorHandler.
            receiver.initialize(session, reader, executer, parseErrorHandler);
            
            // Without an output writer the session gets MultiChannelObjectWriter.NULL, so the
            // closures below can call writeObject without a null check.
            if (writer != null) {
            	objectWriter = new DefaultMultiChannelObjectWriter(channelWriter,
            		writer);
            }
            else {
            	objectWriter = MultiChannelObjectWriter.NULL;
            }
            
            // Bound with the interface class as key, so other code holding the session can look up
            // this same writer.
            session.bind(MultiChannelObjectWriter.class, objectWriter);
            
            // Create sniffers
            if (sniffer != null) {
            	WritableByteChannel inputSniffer = sniffer.createInputSniffer(session);
            	if (inputSniffer != null)
            		receiver.addSniffer(inputSniffer);
            	
            	WritableByteChannel outputSniffer = sniffer.createOutputSniffer(session);
            	if (outputSniffer != null)
            		objectWriter.addSniffer(outputSniffer);
            }
        }
        catch (Exception e) {
            // Failures are printed, not rethrown, so the caller gets no signal; start() depends on
            // receiver having been assigned above.
            e.printStackTrace();
        }
    }

    /**
     * Start executing protocol commands.
     */
    public void start() {
        // Requires initialize() to have set receiver.
        receiver.startReading();
    }

    /**
     * @param factory A factory to create an error message if the
     * received data could not be parsed.
     */
    public void setErrorMessageFactory(ErrorMessageFactory factory) {
        this.errorMsgFactory = factory;
    }

    class CommandExecuter implements Closure {
        public void execute(Object obj) {
            // The reader signals end of stream with null; nothing is written back.
            if (obj == null) {
            	// EOF
            	logger.debug("Got EOF for session " + session.getName());
            	return;
            }
            
            if (!(obj instanceof ProtocolCommand)) {
            	logger.error("Not a ProtocolCommand (" + obj.getClass().getName() + ")");
            	return;
            }
            
            ProtocolCommand command = (ProtocolCommand) obj;
            logger.debug("Executing ProtocolCommand " + command.getClass().getName());
            try {
                Object[] replies = command.execute(session);
                // Replies are written in array order and null entries are skipped: {a, null, b}
                // sends a then b. A null array sends nothing.
                if (replies != null) {
                	for (int i = 0; i < replies.length; i++) {
                		if (replies[i] != null)
                			objectWriter.writeObject(replies[i], session);
                	}
                }
            }
            catch (Exception e) {
                // Exceptions from the command or the writer are printed and not rethrown to the
                // reader; replies written before the failure stay written.
                e.printStackTrace();
            }
        }
    }


    class ParseErrorHandler implements Closure {
        public void execute(Object errorMsg) {
            try {
                if (errorMsgFactory != null) {
                    // The argument is cast to String, so parse errors must arrive as strings. A
                    // null result from the factory sends nothing.
                    Object msg = errorMsgFactory.createErrorMessage(
                            (String)errorMsg);
                    if (msg != null) {
                    	objectWriter.writeObject(msg, session);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static class Factory 
    implements ObjectFactory, Serviceable, Initializable {
    	private ObjectFactoryService factoryService;
    	private MultiChannelWriter writer;
    	private ProtocolSniffer sniffer;
    	
    	public void service(ServiceManager manager) throws ServiceException {
    		factoryService = (ObjectFactoryService) 
    			manager.lookup(ObjectFactoryService.ROLE);
    		writer = (MultiChannelWriter) 
    			manager.lookup(MultiChannelWriter.ROLE);
    		
    		// The sniffer is optional; when it is absent the field stays null and the executer's
    		// initialize() skips sniffer creation.
    		if (manager.hasService(ProtocolSniffer.ROLE))
    			sniffer = (ProtocolSniffer) manager.lookup(ProtocolSniffer.ROLE);
    	}

    	public void initialize() throws Exception {
    		// Registered under the executer's class name with the key "default", so the factory
    		// service can hand out executers through createObject.
    		factoryService.register(ProtocolCommandExecuter.class.getName(), 
    				"default", this);
    	}
		
    	public Object createObject(String objectType) {
    		// objectType is ignored; every call returns a new executer sharing this factory's
    		// writer, factory service and sniffer.
    		return new ProtocolCommandExecuter(writer, factoryService, sniffer);
    	}
    }
    
}
