package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Variable;

import java.util.Map;

import org.apache.commons.collections.MultiHashMap;

/**
 * VariableMultiMapping is a utility class for building a value to multiple value
 * map with help of two given variables. The mapping object must be able
 * to contain several instances of a value related to one key.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Variable
 */
public class VariableMultiMapping extends VariableMapping {

    /** Create a variable multi mapping with given variables. */
    public VariableMultiMapping(Variable firstVariable, Variable secondVariable) {
        super(firstVariable, secondVariable);
    }

    // Overrides VariableMapping to hold several values per key.
    protected Map createMap() {
        // MultiHashMap collects every value put under a key, so repeated keys keep all their
        // values instead of only the last one.
        return new MultiHashMap();
    }

} // End of class VariableMultiMapping
