package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

/** <p>
  * Interface to be implemented by discrete values.
  * </p>
  */
public interface DiscreteValue extends Value {
}
