/*
 * Setup key for a joint view: two nested setups and the join variables, with the viewed variables
 * and a null domain kept in the base class. Equality checks the base fields first and then the
 * extra fields, and toString and hashCode extend the base hooks with them.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.Variable;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Setup parameters for a <code>JointKnowledgeBaseView</code>.
 * 
 */
public class JointViewSetup extends KnowledgeBaseViewSetup
{

    private Object view1Setup;

    private Object view2Setup;

    private Variable[] joinVariables;

    public JointViewSetup(Object view1Setup, Object view2Setup, Variable[] joinVariables,
            Variable[] viewedVariables)
    {
        // The domain is passed as null, so base equality here effectively compares only the viewed
        // variables.
        super(null, viewedVariables);
        this.view1Setup = view1Setup;
        this.view2Setup = view2Setup;
        this.joinVariables = joinVariables;
    }

    public Object getSetup1()
    {
        return view1Setup;
    }

    public Object getSetup2()
    {
        return view2Setup;
    }

    public Variable[] getJoinVariables()
    {
        return joinVariables;
    }

    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof JointViewSetup))
            return false;
        JointViewSetup setup = (JointViewSetup) obj;
        // Nested setups are compared with their own equals, null-tolerant; the join arrays are
        // compared element by element, so setups built from equal but distinct arrays are equal.
        return ObjectUtils.equals(view1Setup, setup.view1Setup)
                && ObjectUtils.equals(view2Setup, setup.view2Setup)
                && Arrays.equals(joinVariables, setup.joinVariables);
    }

    protected String getToStringName()
    {
        return "JointViewSetup";
    }

    protected void buildToString(StringBuffer buf)
    {
        buf.append(',');
        buf.append(view1Setup);
        buf.append(',');
        buf.append(view2Setup);
        buf.append(',');
        // Null join variables print as an empty list, matching the base class's handling of
        // variables.
        buf.append(joinVariables != null ? Arrays.asList(joinVariables) : Collections.EMPTY_LIST);
    }

    /**
     * Only the nested setups and join variables are hashed, not the viewed variables; equal setups
     * still hash equal because these fields all take part in equals.
     */
    protected void buildHashCode(HashCodeBuilder builder)
    {
        builder.append(view1Setup);
        builder.append(view2Setup);
        builder.append(joinVariables);
    }
}
