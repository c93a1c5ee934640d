/*
 * Key naming one value group by its variable and group name; unlike the other setups it does not
 * extend KnowledgeBaseViewSetup and defines its own equals and hashCode.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.Variable;

import org.apache.commons.lang.ObjectUtils;

/**
 * Simple setup parameters for a view based on a <code>ValueGroup</code>.
 * 
 */
public class ValueGroupViewSetup
{

    private Variable variable;

    private String groupName;

    public ValueGroupViewSetup(Variable variable, String groupName)
    {
        this.variable = variable;
        this.groupName = groupName;
    }

    protected String getToStringName()
    {
        // Returns the full text, e.g. variable v and group g give "ValueGroupViewSetup(v,g)".
        return "ValueGroupViewSetup(" + variable + "," + groupName + ")";
    }

    public boolean equals(Object obj)
    {
        return obj instanceof ValueGroupViewSetup
                && ObjectUtils.equals(variable, ((ValueGroupViewSetup) obj).variable)
                && ObjectUtils.equals(groupName, ((ValueGroupViewSetup) obj).groupName);
    }

    public int hashCode()
    {
        // Both fields must be non-null to hash; XOR of the two field hashes stays consistent with
        // equals, which compares exactly these fields.
        return variable.hashCode() ^ groupName.hashCode();
    }

    public Variable getVariable()
    {
        return variable;
    }

    public String getGroupName()
    {
        return groupName;
    }
}
