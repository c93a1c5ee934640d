package com.sellenia.io;

/**
 * This interface is needed for node dependencies resolving.
 */
public interface ObjectHolder {
    /**
     * Implemented by proxy invocation handlers. ProxyTools.getRealObject returns this value for
     * their proxies.
     */
    public Object getRealObject();
}
