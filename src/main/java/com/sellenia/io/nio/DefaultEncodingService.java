/*
 * Keeps encoding factories in a map keyed by encoding name, with every access synchronized on that
 * map so registration and lookup can come from different threads.
 */
package com.sellenia.io.nio;

import java.util.HashMap;

public class DefaultEncodingService implements EncodingService {
    private HashMap factories = new HashMap();

    public DefaultEncodingService() {
    }

    public void register(String encoding, EncodingFactory factory) {
	synchronized(factories) {
	    // Registering a name a second time replaces the earlier factory.
	    factories.put(encoding, factory);
	}
    }

    public void unregister(String encoding) {
	synchronized(factories) {
	    factories.remove(encoding);
	}
    }

    public EncodingFactory getEncoding(String encoding) { 
	EncodingFactory factory;
	synchronized(factories) {
	    factory = (EncodingFactory)factories.get(encoding);
	}
	return factory;
    }	
}
