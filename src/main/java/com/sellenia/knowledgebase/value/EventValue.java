/*
 * Abstract base shared by discrete event values.
 */
package com.sellenia.knowledgebase.value;

public abstract class EventValue  extends AbstractValue implements DiscreteValue {
}
