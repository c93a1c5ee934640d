/*
 * Keeps the registered protocols in a list guarded by the list's own lock, so registering,
 * unregistering and lookup may come from different threads. Subclasses perform the handshakes and
 * use findProtocol to choose a protocol.
 */
package com.sellenia.net.protocol;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Base gatekeeper that keeps the list of registered protocols.
 */
public abstract class AbstractGateKeeper implements GateKeeper
{
    protected org.apache.log4j.Logger logger = Logger.getLogger("com.sellenia.net.gatekeeper");
    private LinkedList protocols = new LinkedList();
    
    public void registerProtocol( Protocol protocol )
    {
        synchronized (protocols)
        {
            protocols.add( protocol );
        }
    }
    
    public void unregisterProtocol( Protocol protocol )
    {
        synchronized (protocols)
        {
            protocols.remove( protocol );
        }
    }

    /**
     * Picks, among protocols whose name matches case-insensitively and whose supportsVersion
     * accepts the version, the one with the highest getVersion. On a tie the earlier registered
     * one wins. Example: matches at versions 3 and 5 give 5. Returns null when nothing matches.
     */
    protected Protocol findProtocol( String name, int version )
    {
        Protocol found = null;
        
        synchronized( protocols )
        {
            for ( Iterator iter = protocols.iterator();
                  iter.hasNext(); )
            {
                Protocol protocol = (Protocol)iter.next();
                if ( protocol.getName().equalsIgnoreCase( name ) &&
                     protocol.supportsVersion( version ) &&
                     (found == null || protocol.getVersion() > found.getVersion()) )
                    found = protocol;
            }
        }
        return found;
    }
}
