package com.sellenia.factory;

import com.sellenia.memory.Index;

/**
 * Transcodes application objects to their transfer form and back.
 */
public interface ObjectEncoder {

    /**
     * Returns the transfer form of the object.
     *
     * @param index memory of the session the object is sent to
     */
    Object encode(Object object, Index index);

    /**
     * Returns the application object of the transfer form.
     *
     * @param index memory of the session the object was received from
     */
    Object decode(Object object, Index index);
}
