/*
 * Keeps a discrete value domain as an insertion-ordered list of values, with no deduplication.
 * Values enter through the constructors or include and leave through exclude or clear. Lookups
 * rely on each value's equals. The mutators and forEachValue synchronize on the domain object.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueDomainVisitor;
import com.sellenia.knowledgebase.ValueOperation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OrderedDiscreteValueDomainImp implements DiscreteValueDomain {
    
    /**
     * Raw list, so duplicates are kept. visit, forEachValue, toArray and toString all follow
     * insertion order.
     */
    private ArrayList domain = new ArrayList();
    
    public OrderedDiscreteValueDomainImp() {
    }
    
    public OrderedDiscreteValueDomainImp(DiscreteValue value) {
        this();
        assert(value != null);

        include(value);
    }
    
    /**
     * Copies the elements into the domain's own list; the value objects themselves stay shared
     * with the caller.
     */
    public OrderedDiscreteValueDomainImp(List list) {
        this();
        domain.addAll(list);
    }
    
    /**
     * Values are added in the set's iteration order.
     */
    public OrderedDiscreteValueDomainImp(Set set) {
        this();
        domain.addAll(set);
    }
    
    /**
     * The list argument selects the List constructor, so the copy keeps order and duplicates but
     * shares the value objects.
     */
    public synchronized ValueDomain createCopy() {
        return new OrderedDiscreteValueDomainImp(domain);
    }
    
    public synchronized boolean includes(ValueDomain subDomain) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public synchronized ValueDomain union(ValueDomain otherDomain) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public synchronized ValueDomain intersection(ValueDomain otherDomain) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public synchronized boolean includes(Value value) {
        return domain.contains(value);
    }
    
    public synchronized void include(DiscreteValue value) {
        assert(value != null);

        domain.add(value);
    }
    
    public synchronized void exclude(DiscreteValue value) {
        // Removes only the first equal occurrence, so a value included twice remains once.
        domain.remove(value);
    }

    public synchronized void include(ValueDomain otherDomain) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    public synchronized void exclude(ValueDomain otherDomain) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * Returns a HashSet copy, which loses order and duplicates: a list a,b,a gives a set of two.
     */
    public Set getValues() {
        return new HashSet(domain);
    }
    
    public Value[] toArray() {
        return (Value[])domain.toArray(new Value[domain.size()]);
    }
    
    public synchronized void clear() {
        domain.clear();
    }
    
    public int domainSize() {
        return domain.size();
    }
    
    /**
     * Casts each element to DiscreteValue, so values of another type supplied through the List or
     * Set constructors raise ClassCastException here. Returns false as soon as the visitor does.
     */
    public boolean visit(ValueDomainVisitor visitor) {
        Iterator iter = domain.iterator();
        while (iter.hasNext())
            if (!visitor.visit((DiscreteValue)iter.next()))
                return false;
        
        return true;
    }
    
    /**
     * Applies the operation to each value in order, stopping when it returns false.
     */    
    public synchronized boolean forEachValue(ValueOperation operation) {
        Iterator iter = domain.iterator();

        while (iter.hasNext()) {
            if (!operation.perform((Value) iter.next())) {
                return false;
            }
        }

        return true;
    }

    /**
     * For example, a list of 1, 2, 2 prints as {1,2,2}.
     */
    public synchronized String toString() {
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
}
