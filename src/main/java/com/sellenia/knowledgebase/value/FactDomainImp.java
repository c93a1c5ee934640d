/*
 * Maps each variable to the value domain it may take and tests assignments, facts and assignment
 * chains against those domains. A variable with no entry puts no limit on a single assignment, yet
 * a chain must give a value for every mapped variable. Include and exclude create a variable's
 * domain on first use through the variable itself, then cast it to the discrete or ordered kind
 * the call needs.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Assignment;
import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/** <p>
  * Value domains of a set of variables.
  * </p>
  */
public class FactDomainImp implements FactDomain {
    /** Domains of all values.
     *  @link aggregation
     *  @directed
     * @label key = variable
     * @label value = the domain of all values
     */
    private HashMap domains;

    /** Constructor for empty domain. */
    public FactDomainImp() {
	domains = new HashMap();
    }

    public FactDomainImp(Variable var, ValueDomain domain) {
        this();
        domains.put(var, domain);
    }

    public FactDomainImp(Variable var, DiscreteValue value) {
        this(var, new DiscreteValueDomainImp(value));
    }

    /*
     * Returns the domain of the variable, creating it if missing.
     */
    private ValueDomain getDomain(Variable variable) {
	// Creates the domain lazily with variable.createDomain and stores it, so later calls change
	// the same object.
	ValueDomain domain = (ValueDomain) domains.get(variable);
	if (domain == null) {
	    domain = variable.createDomain();
	    domains.put(variable, domain);
	}
	return domain;
    }

    /**
     * Remove all values included.
     */
    public void clear(Variable variable) {
	// Creates no domain; clearing a variable with no entry does nothing.
	ValueDomain domain = (ValueDomain) domains.get(variable);
	if (domain != null)
	    domain.clear();
    }

    /**
     * Throws ClassCastException when the variable's domain is not a DiscreteValueDomain; the range
     * methods below need an OrderedValueDomain in the same way.
     */
    public void include(Variable variable, DiscreteValue value) {
	((DiscreteValueDomain)getDomain(variable)).include(value);
    }

    public void exclude(Variable variable, DiscreteValue value) {
	((DiscreteValueDomain)getDomain(variable)).exclude(value);
    }

    public void include(Variable variable, ValueRange range) {
	((OrderedValueDomain)getDomain(variable)).include(range);
    }

    public void exclude(Variable variable, ValueRange range) {
	((OrderedValueDomain)getDomain(variable)).exclude(range);
    }

    public boolean contains(Assignment assignment) {
	return contains(assignment.getVariable(), assignment.getValue());
    }

    public boolean contains(Variable variable, Value value) {
	ValueDomain domain = (ValueDomain) domains.get(variable);
	// A variable with no domain accepts any value, so an empty FactDomainImp contains every
	// assignment.
	return domain != null ? domain.includes(value) : true;
    }

    public boolean contains(AssignmentChain chain) {
        Iterator iter = domains.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            ValueDomain domain = (ValueDomain) e.getValue();
            Variable var = (Variable) e.getKey();
            Value value = chain.findValue(var);
            // Each mapped variable needs a value in the chain that its domain includes; a missing
            // value fails, a null domain passes any value, and an empty map contains every chain.
            if (value == null ||
                 (domain != null && !domain.includes(value)))
                 return false;
        }
        return true;
    }

    public boolean contains(Fact fact) {
        // Only Assignment facts can be contained; any other fact yields false.
        if (!(fact instanceof Assignment))
            return false;
        return contains((Assignment) fact);
    }

    public boolean evaluate(Fact fact) {
        return contains(fact);
    }

    public void setValueDomain(Variable variable, ValueDomain domain) {
        domains.put(variable, domain);
    }

    public ValueDomain getValueDomain(Variable variable) {
        return (ValueDomain) domains.get(variable);
    }

    public boolean includes(FactDomain domain) {
        Iterator iter = domains.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            Variable var = (Variable) e.getKey();
            ValueDomain valDomain1 = (ValueDomain) e.getValue();
            ValueDomain valDomain2 = domain.getValueDomain(var);
            // Holds when, for each variable mapped here, the other side has a domain that this one
            // includes; variables mapped only on the other side are not checked.
            if (valDomain2 == null || !valDomain1.includes(valDomain2))
                return false;
        }
        return true;
    }


    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("{");
	boolean first = true;
	// Writes entries as "variable in domain" joined by &, e.g. {x in {a,b}&y in {c}}, in hash map
	// order.
	Iterator iter = domains.entrySet().iterator();
	while (iter.hasNext()) {
	    if (!first)
		buf.append("&");
	    else
		first = false;
	    Map.Entry e = (Map.Entry) iter.next();
	    buf.append(e.getKey());
	    buf.append(" in ");
	    buf.append(e.getValue());
	}
	buf.append("}");
	return buf.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Equal when the variable-to-domain maps are equal, which compares each domain with its
        // own equals.
        return
            (obj instanceof FactDomainImp) &&
            ObjectUtils.equals(
                ((FactDomainImp)obj).domains,
                this.domains);
    }

    public int hashCode() {
        return domains.hashCode();
    }
}
