/*
 * Maps type names to ObjectFactory instances, answering unknown names with ObjectFactory.NULL and
 * refusing to create objects for them.
 */
package com.sellenia.factory;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Keeps the {@link ObjectFactory} registered for each type name.
 */
public class DefaultObjectFactoryService implements ObjectFactoryService
{
    private static Logger logger = Logger.getLogger(DefaultObjectFactoryService.class);

    private HashMap factories = new HashMap();

    public synchronized void register(String type, String name, ObjectFactory factory)
    {
        logger.info("Registered object factory " + name + " for " + type);
        // The factory name is only logged; registering a type again replaces its earlier factory.
        factories.put(type, factory);
    }

    public Object createObject(String type)
    {
        ObjectFactory factory = getObjectFactory(type);
        // An unregistered type fails here instead of returning the null that NULL's createObject
        // would give.
        if (factory == ObjectFactory.NULL)
            throw new IllegalArgumentException("No object factory for " + type);
        // The type name itself is passed as the factory's input.
        return factory.createObject(type);
    }

    public synchronized ObjectFactory getObjectFactory(String typeName)
    {
        ObjectFactory factory = (ObjectFactory) factories.get(typeName);
        // Never returns null: unknown names give ObjectFactory.NULL.
        return factory != null ? factory : ObjectFactory.NULL;
    }
}
