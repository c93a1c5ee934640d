/*
 * Base key for the view pool: a domain plus variables, with value equality and a matching hash so
 * equal setups work as the same map key. toString and hashCode are template methods that call
 * getToStringName, buildToString and buildHashCode, which subclasses override to add or replace
 * fields.
 */
package com.sellenia.knowledgebase.factory;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.Variable;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base class for knowledge base view setups used as keys of the
 * <code>KnowledgeBaseViewPool</code>.
 * 
 */
public class KnowledgeBaseViewSetup
{
    protected FactDomain domain;

    private Variable[] variables;

    public KnowledgeBaseViewSetup(FactDomain domain, Variable[] variables)
    {
        this.domain = domain;
        this.variables = variables;
    }

    public FactDomain getDomain()
    {
        return domain;
    }

    public Variable[] getVariables()
    {
        return variables;
    }

    public boolean equals(Object obj)
    {
        // obj must be an instance of this object's runtime class, a subclass counting too; this
        // also makes the casts in subclass equals methods valid.
        if (!getClass().isInstance(obj))
            return false;
        KnowledgeBaseViewSetup setup = (KnowledgeBaseViewSetup) obj;
        // Arrays.equals compares element by element and treats two null arrays as equal.
        return ObjectUtils.equals(domain, setup.domain) && Arrays.equals(variables, setup.variables);
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        buildHashCode(builder);
        return builder.toHashCode();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getToStringName());
        buf.append("(");
        buildToString(buf);
        buf.append(")");
        return buf.toString();
    }

    protected String getToStringName()
    {
        return "ViewSetup";
    }

    protected void buildToString(StringBuffer buf)
    {
        buf.append(domain);
        buf.append(",");
        // Null variables print as an empty list, e.g. a domain D with no variables gives
        // "ViewSetup(D,[])".
        buf.append(variables != null ? Arrays.asList(variables) : Collections.EMPTY_LIST);
    }

    protected void buildHashCode(HashCodeBuilder builder)
    {
        // HashCodeBuilder hashes array contents, which matches the element-wise Arrays.equals
        // above.
        builder.append(domain);
        builder.append(variables);
    }
}
