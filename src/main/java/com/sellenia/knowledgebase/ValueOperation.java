/*
 * Declares a boolean callback applied to a Value, as forEachUnique takes.
 */
package com.sellenia.knowledgebase;

public interface ValueOperation {

    boolean perform(Value value);

}
