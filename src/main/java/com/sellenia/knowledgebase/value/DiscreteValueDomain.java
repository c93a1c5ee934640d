package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;

import java.util.Set;

/** <p>
  * Interface to be implemented by domains of all possible values of a discrete attribute.
  * </p>
  */
public interface DiscreteValueDomain extends ValueDomain {
    /** Include a value to this domain. */
    void include(DiscreteValue value);

    /** Exclude a value from the domain. */
    void exclude(DiscreteValue value);

    /** Get the discrete values. The set is returned as such, not a copy! */
    Set getValues();

    /** Returns the number of values in the domain. */
    int domainSize();

    /** Uses ValueOperation to iterate over all values in the domain. */
    boolean forEachValue(ValueOperation operation);

    /** Returns the values as array. */
    Value[] toArray();
}

// end of DiscreteValueDomain
