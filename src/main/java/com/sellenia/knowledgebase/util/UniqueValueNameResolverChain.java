package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * UniqueValueNameResolverChain is a {@link UniqueValueNameResolver} interface
 * implementation which contains array of UniqueValueNameResolver's and tries
 * them in order.
 *  <p>
 *
 * @see com.sellenia.knowledgebase.util.UniqueValueNameResolver
 */
public class UniqueValueNameResolverChain implements UniqueValueNameResolver {

    /** The resolvers in this chain. */
    private UniqueValueNameResolver[] resolvers;

    /** Create resolver chain from given resolvers. */
    public UniqueValueNameResolverChain(UniqueValueNameResolver[] resolvers) {
        this.resolvers = resolvers;
    }

    /**
     * Get the object name from given object. The object will be offered
     * to resolvers of this chain until a non-null, non-empty name is returned.
     * Returns null if no resolver gives such a name.
     */
    public String resolve(UniqueValue object, KnowledgeBase kb) {
        // Resolvers are tried in array order and the first usable name wins, so a fallback must
        // come last. An empty array always gives null.
        for (int i = 0; i < resolvers.length; ++i) {
            String name = resolvers[i].resolve(object, kb);
            // An empty string counts as no name, the same as null.
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        return null;
    }

}
