/*
 * Setup key for a properties view: the base domain and variables plus an optional array of
 * mandatory flags. Equality adds the flags to the base comparison.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.Variable;

import java.util.Arrays;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Setup parameters for a properties view used by
 * <code>PropertiesViewFactory</code>.
 * 
 */
public class PropertiesViewSetup extends KnowledgeBaseViewSetup
{
    /**
     * Stays null with the two-argument constructor; two null arrays compare equal.
     */
    private boolean[] mandatory;

    public PropertiesViewSetup(FactDomain domain, Variable[] variables)
    {
        super(domain, variables);
    }

    public PropertiesViewSetup(FactDomain domain, Variable[] variables, boolean[] mandatory)
    {
        super(domain, variables);
        this.mandatory = mandatory;
    }

    public boolean[] getMandatory()
    {
        return mandatory;
    }

    protected String getToStringName()
    {
        return "PropViewSetup";
    }

    protected void buildHashCode(HashCodeBuilder builder)
    {
        // This replaces the base hash instead of extending it, so only the flags are hashed; equal
        // setups still share a hash because the flags are part of equals.
        builder.append(mandatory);
    }

    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        // The cast holds because the base equals has already required obj to be an instance of
        // this class.
        PropertiesViewSetup setup = (PropertiesViewSetup) obj;
        return Arrays.equals(mandatory, setup.mandatory);
    }
}
