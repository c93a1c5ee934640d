/*
 * Callback that connects a source object to its target, or handles a target that cannot be found.
 */
package com.sellenia.io;

public interface Linker {
    
    public void createLink(Object from, Object to);
    
    public void handleLinkTargetMissing(Object from);

}
