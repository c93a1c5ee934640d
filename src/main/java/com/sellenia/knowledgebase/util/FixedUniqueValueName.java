package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * FixedUniqueValueName is a concrete implementation of an
 * {@link UniqueValueNameResolver} which always returns
 * a fixed name for all unique value objects.
 * <p>
 *
 * @see com.sellenia.knowledgebase.util.UniqueValueNameResolver
 */
public class FixedUniqueValueName implements UniqueValueNameResolver {

    /** The object name. */
    private String fixedName;

    /** Create resolver using given fixed name. */
    public FixedUniqueValueName(String fixedName) {
        this.fixedName = fixedName;
    }

    /** Get the object name from given object. */
    public String resolve(UniqueValue object, KnowledgeBase kb) {
        // Ignores both the object and the knowledge base, so every object gets the same name. That
        // name is null or empty if the resolver was constructed that way.
        return fixedName;
    }

} // End of class FixedUniqueValueName
