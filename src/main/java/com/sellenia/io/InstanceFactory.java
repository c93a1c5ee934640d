/*
 * Makes new node objects for Definition.createInstance; the default factory calls the class's
 * no-argument constructor.
 */
package com.sellenia.io;

public abstract class InstanceFactory {

    abstract public Object create();

}
