/*
 * Keeps a finite set of discrete values in a hash set and answers membership, subset, union and
 * intersection questions over it. Most methods synchronize on the instance. Operations that take
 * another domain work only with this same class, either casting it or rejecting other types.
 * union, intersection and createCopy return new domains over fresh sets and leave their inputs
 * unchanged.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueDomainVisitor;
import com.sellenia.knowledgebase.ValueOperation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/** <p>
  * Container for all possible values of a domain (attribute).
  * </p>
  */
public class DiscreteValueDomainImp implements DiscreteValueDomain {
    /** Collection of all discrete values. */
    private Set domain;

    /**
     * Constructs an empty value domain.
     * @see DiscreteValueDomainImp()
     */
    public DiscreteValueDomainImp() {
	domain = new HashSet();
    }

    /**
     * Constructs the value domain that contains the given value.
     * @see DiscreteValueDomainImp()       
     */
    public DiscreteValueDomainImp(DiscreteValue value) {
	this();
        // With assertions disabled a null passes, and the HashSet then stores null as a member.
        assert value != null;
	include(value);
    }

    /**
     * Constructs the value domain that contains the given values.
     * @see DiscreteValueDomainImp()       
     */
    public DiscreteValueDomainImp(List list) {
	this();
	// Copies the list into the new set, so duplicates collapse to one member and element types go
	// unchecked.
	domain.addAll(list);
    }

    /**
     * Constructs a value domain using the values in the given set.
     * @see DiscreteValueDomainImp()       
     */
    public DiscreteValueDomainImp(Set set) {
        // Adopts the given set itself rather than copying it, so caller and domain share it; the
        // type check runs only with assertions enabled.
        assert containsValidValues(set);
	domain = set;
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#createCopy()
     */
    public synchronized ValueDomain createCopy() {
	// Copies only the set; the members are the same value objects.
	return new DiscreteValueDomainImp(new HashSet(domain));
    }

    /**
     * True when every element is a DiscreteValue, and for an empty set; stops at the first element
     * that is not.
     */
    private boolean containsValidValues(Set set) {
	boolean valid = true;
	Iterator iter = set.iterator();
	while (iter.hasNext()) {
	    Object element = iter.next();
	    if (!(element instanceof DiscreteValue)) {
		valid = false;
		break;
	    }
	}
	return valid;
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#includes(com.sellenia.knowledgebase.ValueDomain)
     */
    public synchronized boolean includes(ValueDomain subDomain) {
	// Only another DiscreteValueDomainImp can count as a subdomain; any other domain type yields
	// false.
	if (!(subDomain instanceof DiscreteValueDomainImp)) {
	    return false;
	}
	// An empty subdomain is always included, since containsAll of nothing is true.
	return domain.containsAll(((DiscreteValueDomainImp)subDomain).domain);
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#union(com.sellenia.knowledgebase.ValueDomain) 
     */
    public synchronized ValueDomain union(ValueDomain otherDomain) {
	// Casts the other domain unchecked, so another domain type raises ClassCastException; e.g.
	// {a,b} with {b,c} gives a new domain {a,b,c}.
	HashSet union = new HashSet(domain);
	union.addAll(((DiscreteValueDomainImp)otherDomain).domain);
	return new DiscreteValueDomainImp(union);
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#intersection(com.sellenia.knowledgebase.ValueDomain) 
     */
    public synchronized ValueDomain intersection(ValueDomain otherDomain) {
	HashSet intersection = new HashSet();
	// Walks the other set and keeps members also found here, so {a,b} with {b,c} gives {b}; the
	// same unchecked cast applies.
	Iterator iter = ((DiscreteValueDomainImp)otherDomain).domain.iterator();
	while (iter.hasNext()) {
	    Object val = iter.next();
	    if (domain.contains(val)) {
		intersection.add(val);
	    }
	}
	return new DiscreteValueDomainImp(intersection);
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#includes(com.sellenia.knowledgebase.Value) 
     */
    public synchronized boolean includes(Value value) {
	// Lookup calls the argument's hashCode and equals, so a value type keeping the AbstractValue
	// versions throws here.
	return domain.contains(value);
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#include(com.sellenia.knowledgebase.value.DiscreteValue)
     */
    public synchronized void include(DiscreteValue value) {
        assert value != null;
	domain.add(value);
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#exclude(com.sellenia.knowledgebase.value.DiscreteValue)
     */
    public synchronized void exclude(DiscreteValue value) {
	// Removing an absent value leaves the domain unchanged.
	domain.remove(value);
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#include(com.sellenia.knowledgebase.ValueDomain)
     */
    public synchronized void include(ValueDomain otherDomain) {
	// Adds every member of the other domain; other domain types are rejected with
	// IllegalArgumentException rather than cast.
	if (otherDomain instanceof DiscreteValueDomainImp)
	    domain.addAll(((DiscreteValueDomainImp)otherDomain).domain);
	else
	    throw new IllegalArgumentException("Only discrete value domains may be included");
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#exclude(com.sellenia.knowledgebase.ValueDomain)
     */
    public synchronized void exclude(ValueDomain otherDomain) {
	// Removes members shared with the other domain; members found only there are ignored.
	if (otherDomain instanceof DiscreteValueDomainImp)
	    domain.removeAll(((DiscreteValueDomainImp)otherDomain).domain);
	else
	    throw new IllegalArgumentException("Only discrete value domains may be excluded");
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#getValues()
     */
    public Set getValues() {
        return domain;
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#toArray()
     */
    public synchronized Value[] toArray() {
        // The presized array is filled directly; element order follows the hash set and is
        // unspecified.
        return (Value[]) domain.toArray(new Value[domain.size()]);
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#clear()
     */
    public synchronized void clear() {
	domain.clear();
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#domainSize()
     */
    public int domainSize() {
	return domain.size();
    }

    /**
     * @see com.sellenia.knowledgebase.ValueDomain#visit(com.sellenia.knowledgebase.ValueDomainVisitor)
     */
    public boolean visit(ValueDomainVisitor visitor) {
	// Stops at the first visitor call that returns false and reports false; an empty domain
	// returns true. Each member is cast to DiscreteValue, so a member of another type raises
	// ClassCastException.
	Iterator iter = domain.iterator();
	while (iter.hasNext()) {
	    if (!visitor.visit((DiscreteValue) iter.next()))
		return false;
	}
	return true;
    }

    /**
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain#forEachValue(com.sellenia.knowledgebase.ValueOperation)
     */
    public synchronized boolean forEachValue(ValueOperation operation) {
	// Same early-stop rule as visit, but runs under the instance lock and passes members as plain
	// Value.
	Iterator iter = domain.iterator();
	while (iter.hasNext())
	    if (!operation.perform((Value) iter.next()))
		return false;
	return true;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
	// Joins members with commas inside braces in set order, e.g. {true,false}; an empty domain
	// prints {}.
	StringBuffer buf = new StringBuffer();
	buf.append("{");
	boolean first = true;
	Iterator iter = domain.iterator();
	while (iter.hasNext()) {
	    if (!first)
		buf.append(",");
	    else
		first = false;
	    buf.append(iter.next().toString());
	}
	buf.append("}");
	return buf.toString();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Domains are equal when their sets hold equal members in any order; ObjectUtils.equals
        // also copes with a null set.
        return
            (obj instanceof DiscreteValueDomainImp) &&
            ObjectUtils.equals(
                ((DiscreteValueDomainImp)obj).domain,
                this.domain);
    }

    public int hashCode() {
        // The set hash is the sum of member hashes, so it agrees with equals.
        return domain.hashCode();
    }

}
