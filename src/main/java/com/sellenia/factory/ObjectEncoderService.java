package com.sellenia.factory;

/**
 * Keeps the {@link ObjectEncoder} of each object class.
 */
public interface ObjectEncoderService {

    /** Role name for services implementing this interface */
    String ROLE = ObjectEncoderService.class.getName();

    /**
     * Registers the encoder for objects of the given class.
     */
    void register(Class type, ObjectEncoder encoder);
}
