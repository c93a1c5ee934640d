/*
 * Contract for registering and unregistering dependents with a provider and for registering
 * provider listeners; ROLE holds the interface's fully qualified name.
 */
package com.sellenia.knowledgebase.provider;

public interface KnowledgeBaseProvider
{
    public static final String ROLE =
        KnowledgeBaseProvider.class.getName();

    public void register(KnowledgeBaseDependent dependent);
    public void unregister(KnowledgeBaseDependent dependent);
    public void register(KnowledgeBaseProviderListener listener);

}
