package com.sellenia.factory;

/**
 * Keeps the {@link ObjectFactory} of each type name.
 */
public interface ObjectFactoryService {

    /** Role name for services implementing this interface */
    String ROLE = ObjectFactoryService.class.getName();

    /**
     * Registers a factory for the type under an implementation name.
     */
    void register(String type, String name, ObjectFactory factory);

    /**
     * Creates an object of the type with the factory of the type.
     *
     * @throws IllegalArgumentException if no factory is registered for the type
     */
    Object createObject(String type);

    /**
     * Returns the factory of the type, or {@link ObjectFactory#NULL} if there is none.
     */
    ObjectFactory getObjectFactory(String typeName);
}
