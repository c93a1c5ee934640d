package com.sellenia.net.protocol;

import com.sellenia.net.session.ChannelSession;

/**
 * Interface used by handlers that implement parts of a protocol.
 * 
 *
 * 
 */
public interface ProtocolCommand 
{
    /**
     * Returns replies to send back on the session; a null array or null elements send nothing for
     * them.
     */
    public Object[] execute( ChannelSession session );	
}
