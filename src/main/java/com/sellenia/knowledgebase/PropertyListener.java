/*
 * Receives notice when a property of a unique value is added, changed or removed.
 */
package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.value.UniqueValue;

public interface PropertyListener {

	void propertyAdded(UniqueValue unique, Variable property, Value value);

	/**
	 * Carries the value from before the change and the value after it.
	 */
	void propertyChanged(UniqueValue unique, Variable property, Value oldValue, Value newValue);

	void propertyRemoved(UniqueValue unique, Variable property, Value value);
}
