package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * PropertyNameResolver is a {@link UniqueValueNameResolver} interface implementation
 * which utilizes property of an unique value to get the name of this object.
 * <p>
 *
 * @see com.sellenia.knowledgebase.util.UniqueValueNameResolver
 */
public class PropertyNameResolver implements UniqueValueNameResolver {

    /** The object name variable. */
    private Variable variable;

    /** Create resolver using given variable for getting names for objects. */
    public PropertyNameResolver(Variable variable) {
        this.variable = variable;
    }

    /**
     * Get the object name from given object. This method gets
     * the name variable's property value of the object, trimmed,
     * or null if the object has no such property.
     */
    public String resolve(UniqueValue object, KnowledgeBase kb) {
        Value value = kb.getProperty(object, variable);
        // Trimming turns a property made only of spaces into an empty string.
        // UniqueValueNameResolverChain treats an empty name the same as null.
        return (value != null ? value.toString().trim() : null);
    }

} // End of class PropertyNameResolver
