package com.sellenia.memory;

/**
 * Key to value memory, e.g. of a session or an encoding context.
 */
public interface Index {

    /**
     * Binds the value to the key, replacing any previous value.
     */
    public void bind(Object key, Object value);

    /**
     * @return the value bound to the key, or null
     */
    public Object lookup(Object key);

    /**
     * Removes the binding of the key.
     * @return the value that was bound to the key, or null
     */
    public Object unbind(Object key);
}
