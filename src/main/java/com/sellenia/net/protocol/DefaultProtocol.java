/*
 * Builds its text context from an XML file on the first createContext call, narrows it with a
 * subset file when one is given, attaches the factory service and returns that same instance on
 * later calls.
 */
package com.sellenia.net.protocol;

import com.sellenia.io.text.TextContext;
import com.sellenia.io.xmlcontext.XMLContextBuilder;

public class DefaultProtocol extends AbstractProtocol
{
    private String subsetFile;
	private String contextFile;
	private TextContext context;

    public DefaultProtocol( String protocolName, int protocolVersion, String contextFile, String subsetFile )	
    {
        super( protocolName, protocolVersion );
		this.contextFile = contextFile;	
        this.subsetFile = subsetFile;
    }
    
    public TextContext createContext() 
    {
		try
		{
			// setServices must have run before the first call, because the factory service is
			// attached only when the context is built. A failure prints the trace and returns
			// null.
			if ( context == null )
			{
				context = XMLContextBuilder.build( contextFile, true );
				if ( subsetFile != null )
					context = new TextContext( context, subsetFile );
                context.setObjectFactoryService( factoryService );
			}
			return context; 
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}
}
