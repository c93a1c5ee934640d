package com.sellenia.io.nio;

/**
 * An EncodingService keeps the {@link EncodingFactory} instances
 * registered under their encoding names. It is looked up from an
 * Avalon service manager with {@link #ROLE}.
 */
public interface EncodingService {
    /**
     * The key used to look up this service from the service manager.
     */
    String ROLE = EncodingService.class.getName();

    void register(String encoding, EncodingFactory factory);
    void unregister(String encoding);
    EncodingFactory  getEncoding(String encoding);
}
