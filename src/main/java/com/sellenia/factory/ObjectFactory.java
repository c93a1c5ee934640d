package com.sellenia.factory;

/**
 * Creates objects of the type it is registered for.
 */
public interface ObjectFactory {

    /** Factory that creates nothing: its createObject returns null. */
    ObjectFactory NULL = new ObjectFactory() {
        public Object createObject(String input) {
            return null;
        }
    };

    /**
     * Creates a new object.
     *
     * @param input optional input for the new object, may be null
     */
    Object createObject(String input);
}
