/*
 * Keeps one ObjectEncoder per class in a synchronized map, logging each registration.
 */
package com.sellenia.factory;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Keeps the {@link ObjectEncoder} registered for each object class.
 */
public class DefaultObjectEncoderService implements ObjectEncoderService
{
    private static Logger logger = Logger.getLogger(DefaultObjectEncoderService.class);

    private HashMap encoders = new HashMap();

    public synchronized void register(Class type, ObjectEncoder encoder)
    {
        logger.info("Registered object encoder " + encoder.getClass().getName() + " for " + type.getName());
        // Registering a class again replaces its earlier encoder.
        encoders.put(type, encoder);
    }
}
