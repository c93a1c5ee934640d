package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * UniqueValueNameResolver resolves a name for a unique value object
 * within a knowledge base.
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBase
 */
public interface UniqueValueNameResolver {

    /**
     * Get a name to given unique value object.
     * <p>
     * @param object UniqueValue object which name we want to get.
     * @param kb The knowledge base containing the object.
     * @return The object's name or null, if no pretty name exist.
     */
    public String resolve(UniqueValue object, KnowledgeBase kb);

} // End of interface UniqueValueNameResolver
