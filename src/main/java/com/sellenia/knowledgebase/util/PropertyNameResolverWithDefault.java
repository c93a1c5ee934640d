package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Variable;

/**
 * PropertyNameResolverWithDefault is a {@link UniqueValueNameResolverChain}
 * which first tries to resolve object name with a property name resolver.
 * If that fails (i.e. returns null or an empty name), then a fixed name
 * resolver is used to return the given default name.
 *  <p>
 *
 * @see com.sellenia.knowledgebase.util.UniqueValueNameResolver
 */
public class PropertyNameResolverWithDefault extends UniqueValueNameResolverChain {

    /** Create resolver using given variable for getting names for objects. */
    public PropertyNameResolverWithDefault(Variable variable, String defaultName) {
        // Order matters: the property is tried first, and the fixed default only when the property
        // gives null or an empty name. An empty default makes the whole result null.
        super(new UniqueValueNameResolver[] {
            new PropertyNameResolver(variable),
            new FixedUniqueValueName(defaultName)
        });
    }

}
