package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * VariableMapping is a utility class for building a value to value
 * map with help of two given variables. Values should have a 1-1
 * relation so that only one value can be found for given key.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Variable
 */
public class VariableMapping {

    private Variable variable1;
    private Variable variable2;

    /** Create a variable mapping with given variables. */
    public VariableMapping(Variable firstVariable, Variable secondVariable) {
        variable1 = firstVariable;
        variable2 = secondVariable;
    }

    /** Factory method for the map instance holding the mapping. */
    protected Map createMap() {
        // Overridable hook: subclasses return another map type to change how repeated keys are
        // stored.
        return new HashMap();
    }
        
    /**
     * Creates a value mapping from given assignment chain
     * iterator based on the two variables provided in the constructor.
     * Chains lacking a value for either variable are skipped.
     * @param chainIter The chain iterator to take the values from.
     * @return Map instance with values from given variables in key and value relation.
     * @see #createMap()
     */
    public Map createMap(Iterator chainIter) {
        Map map = createMap();
        // Consumes the iterator, which is left exhausted.
        while (chainIter.hasNext()) {
            AssignmentChain chain = (AssignmentChain)chainIter.next();
            Value value1 = chain.findValue(variable1);
            // value2 is looked up only after value1 is found.
            if (value1 == null) {
                continue;
            }
            Value value2 = chain.findValue(variable2);
            if (value2 == null) {
                continue;
            }
            // With a HashMap, a repeated key keeps the value from the last chain, so earlier
            // values are replaced.
            map.put(value1, value2);
        }
        return map;
    }

} // End of class VariableMapping
