/*
 * Represents a set of ordered values as a linked chain of RangeEntry records. Each record is a
 * range flagged as included or excluded, pushed onto the front by include and exclude. Membership
 * queries hand the chain to RangeEntry. optimize, union and intersection all rebuild through
 * makeRanges. It gathers every range boundary into a sorted TreeSet, tests each gap between
 * neighbouring boundaries with a RangePredicate, and merges runs of accepted gaps, so rebuilt
 * chains hold only included entries.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueDomainVisitor;

import java.util.Iterator;
import java.util.TreeSet;

public class OrderedValueDomainImp implements OrderedValueDomain {
    
    /**
     * Head of the chain, with the newest include or exclude first; null means the empty domain.
     */
    private RangeEntry ranges = null;

    public OrderedValueDomainImp() {
        this.ranges = null;
    }
    
    public OrderedValueDomainImp(RangeEntry ranges) {
        this.ranges = ranges;
    }

    public ValueDomain createCopy() {
        // Copies the head entry through RangeEntry's copy constructor; an empty domain copies as
        // empty.
        RangeEntry rangesCopy = ((ranges != null) ? new RangeEntry(ranges) : null);
        return new OrderedValueDomainImp(rangesCopy);
    }
    
    /**
     * Open ends, given as null bounds, add no boundary. The TreeSet orders boundaries by compareTo
     * and drops duplicates, and both included and excluded entries contribute.
     */
    public TreeSet getBoundaries() {
        TreeSet boundaries = new TreeSet();
        
        for (RangeEntry e = ranges; (e != null); e = e.next) {
            ValueRange range = e.range;
            if (range.getLowerBound() != null)
                boundaries.add(range.getLowerBound());
            if (range.getUpperBound() != null)
                boundaries.add(range.getUpperBound());
        }
        
        return boundaries;
    }
    
    /**
     * Smallest boundary of any entry, excluded ones included. TreeSet.first throws
     * NoSuchElementException when the domain has no finite boundary.
     */
    public Value getLowerBound() {
        return (Value)getBoundaries().first();
    }
    
    public Value getUpperBound() {
        return (Value)getBoundaries().last();
    }

    /**
     * A chain of one entry is left as is. Otherwise the chain is replaced by included ranges over
     * the same boundaries, keeping each gap this domain currently includes, so exclude entries
     * vanish once applied.
     */
    public void optimize() {
        if ((ranges != null) && (ranges.next != null))
            ranges = makeRanges(getBoundaries(), new InDomain(this));
    }
    
    public void setRangeEntry(RangeEntry rangeEntry) {
        ranges = rangeEntry;
    }
    
    RangeEntry getRangeEntries() {
        return ranges;
    }
    
    /**
     * The cast makes any other ValueDomain type throw ClassCastException. Every entry of the other
     * chain is tested as a range here, whatever its included flag.
     */
    public boolean includes(ValueDomain domain) {
        OrderedValueDomainImp other = (OrderedValueDomainImp)domain;
        for (RangeEntry e = other.getRangeEntries(); (e != null); e = e.next)
            if (!includes(e.range))
                return false;
        
        return true;
    }
    
    /**
     * An empty chain includes no range.
     */
    public boolean includes(ValueRange range) {
        return (ranges != null) && ranges.includes(range);
    }
    
    public boolean includes(Value value) {
        // The value must be an OrderedValue for the cast to succeed; an empty chain includes
        // nothing.
        boolean result = (ranges != null) && ranges.includes((OrderedValue)value);
        return result;
    }
    
    /**
     * Pushes a new entry ahead of the old ones. With doOptimize false the chain simply grows until
     * optimize runs.
     */
    public void include(ValueRange range, boolean doOptimize) {
        ranges = new RangeEntry(range, true, ranges);
        if (doOptimize)
            optimize();
    }
    
    public void exclude(ValueRange range, boolean doOptimize) {
        ranges = new RangeEntry(range, false, ranges);
        if (doOptimize)
            optimize();
    }
    
    /**
     * The single-argument forms always optimize after each change.
     */
    public void include(ValueRange range) {
        include(range, true);
    }
    
    public void exclude(ValueRange range) {
        exclude(range, true);
    }
    
    public void include(ValueDomain otherDomain) {
        if (otherDomain instanceof OrderedValueDomainImp)
            // FOO: can we do better than just adding a new include?
            throw new UnsupportedOperationException("Not yet implemented");
        else
            throw new IllegalArgumentException("Only ordered value domains may be included");
    }
    
    public void exclude(ValueDomain otherDomain) {
        if (otherDomain instanceof OrderedValueDomainImp)
            // FOO: can we do better than just adding a new exclude?
            throw new UnsupportedOperationException("Not yet implemented");
        else
            throw new IllegalArgumentException("Only ordered value domains may be excluded");
    }
    
    public void clear() {
        ranges = null;
    }
    
    public boolean visit(ValueDomainVisitor visitor) {
        for (RangeEntry e = ranges; (e != null); e = e.next)
            if (!visitor.visit(e.range))
                return false;
            
        return true;
    }

    /**
     * Merges both boundary sets and keeps each gap that either domain includes; neither input is
     * changed. Example: {[1,3]} with {[2,5]} gives boundaries 1, 2, 3 and 5. When the gaps 1-2,
     * 2-3 and 3-5 each lie in one of the domains, they merge into [1,5].
     */
    public ValueDomain union(ValueDomain otherDomain) {
        OrderedValueDomainImp other = (OrderedValueDomainImp)otherDomain;

        TreeSet boundaries = getBoundaries();
        boundaries.addAll(other.getBoundaries());
        
        RangeEntry union = makeRanges(boundaries, new InSomeDomain(new OrderedValueDomain [] {this, other}));
        return new OrderedValueDomainImp(union);
    }

    /**
     * Uses the same boundary merge as union, but a gap is kept only when both domains include it.
     * For example, {[1,3]} and {[2,5]} reduce to [2,3].
     */
    public ValueDomain intersection(ValueDomain otherDomain) {
        OrderedValueDomainImp other = (OrderedValueDomainImp)otherDomain;

        TreeSet boundaries = getBoundaries();
        boundaries.addAll(other.getBoundaries());
        
        RangeEntry union = makeRanges(boundaries, new InEachDomain(new OrderedValueDomain [] {this, other}));
        return new OrderedValueDomainImp(union);
    }
    
    /**
     * Lists the entries newest first and prefixes excluded ones with "!".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        
        boolean first = true;
        for (RangeEntry e = ranges; (e != null); e = e.next) {
            if (!first)
                buf.append(",");
            else
                first = false;
            
            if (!e.included)
                buf.append("!");
            
            buf.append("[" + e.range.toString() + "]");
        }
        
        buf.append("}");
        return buf.toString();
    }

    /**
     * Accepts a gap when the given domain includes it; optimize uses it to re-derive this domain's
     * own ranges.
     */
    static class InDomain implements RangePredicate {
        
        OrderedValueDomain domain;
        
        InDomain(OrderedValueDomain domain) {
            this.domain = domain;
        }
        
        public boolean evaluate(ValueRange range) {
            return domain.includes(range);
        }
    }

    /**
     * Accepts a gap only when every domain includes it; an empty array accepts all.
     */
    static class InEachDomain implements RangePredicate {
        
        OrderedValueDomain domains [];
        
        InEachDomain(OrderedValueDomain domains[]) {
            this.domains = domains;
        }
        
        public boolean evaluate(ValueRange range) {
            for (int i = 0; (i < domains.length); ++i)
                if (!domains[i].includes(range))
                    return false;
                
            return true;
        }
    }
    
    /**
     * Accepts a gap when at least one domain includes it; an empty array accepts none.
     */
    static class InSomeDomain implements RangePredicate {
        
        OrderedValueDomain domains [];
        
        InSomeDomain(OrderedValueDomain domains[]) {
            this.domains = domains;
        }
        
        public boolean evaluate(ValueRange range) {
            for (int i = 0; (i < domains.length); ++i)
                if (domains[i].includes(range))
                    return true;
                
            return false;
        }
    }
    
    /**
     * Walks the sorted boundaries b0..bn and tests the gaps (null,b0), (b0,b1), ..., (bn,null). A
     * rejected gap ends the open run, emitting [lower, prev], and moves lower to its upper end.
     * Entries are pushed on the front, so the highest range comes first. Example: boundaries 1, 3
     * and 5 with only 1-3 accepted. The gap below 1 is rejected, setting lower to 1; 1-3 opens a
     * run; 3-5 is rejected and emits [1,3]; the tail adds nothing.
     */
    public static RangeEntry makeRanges(TreeSet boundaries, RangePredicate p) {
        RangeEntry optimized = null;
        
        // lower stays null while a run starts at the open low end, so an accepted first gap yields
        // a range unbounded below.
        OrderedValue lower = null;
        OrderedValue prev = null;
        
        // One reusable range object probes every gap; only emitted ranges get new ValueRange
        // objects.
        ValueRange range = new ValueRange(null, null);
        
        boolean included = false;
        Iterator iter = boundaries.iterator();
        
        while (iter.hasNext()) {
            OrderedValue curr = (OrderedValue)iter.next();
            
            range.set(prev, curr);
            if (p.evaluate(range)) {
                included = true;
            } else {
                if (included)
                    optimized = new RangeEntry(new ValueRange(lower, prev), true, optimized);
                    
                included = false;
                lower = curr;
            }
            
            prev = curr;
        }
        
        // Tail gap above the last boundary. If accepted, the open range starts at lower when a run
        // is open and at prev otherwise. With no boundaries prev is null and the result is the
        // full range (null, null).
        range.set(prev, null);
        if (p.evaluate(range)) {
            if (included)
                optimized = new RangeEntry(new ValueRange(lower, null), true, optimized);
            else
                optimized = new RangeEntry(new ValueRange(prev, null), true, optimized);
        } else if (included) {
            // The tail was rejected, so the open run closes at the last boundary.
            range = new ValueRange(lower, prev);
            optimized = new RangeEntry(range, true, optimized);
        }
            
        return optimized;
    }
    
    /**
     * Demo that builds two domains from mixed include and exclude calls, then prints them, their
     * union and their intersection to standard error.
     */
    public static final void main(String [] args) {
        OrderedValueDomainImp domain1 = new OrderedValueDomainImp();
        domain1.include(new ValueRange(new DoubleValue(1.5), new DoubleValue(8.9)));
        domain1.exclude(new ValueRange(new DoubleValue(2.5), new DoubleValue(7.9)));
        domain1.include(new ValueRange(new DoubleValue(3.5), new DoubleValue(6)));
        domain1.exclude(new ValueRange(new DoubleValue(5.5), new DoubleValue(8.1)));
        System.err.println("Domain 1     : " + domain1);

        OrderedValueDomainImp domain2 = new OrderedValueDomainImp();
        domain2.include(new ValueRange(new DoubleValue(8.5), new DoubleValue(99.9)));
        domain2.exclude(new ValueRange(new DoubleValue(11.1), new DoubleValue(22.2)));
        System.err.println("Domain 2     : " + domain2);
        
        ValueDomain union = domain1.union(domain2);
        System.err.println("Union        : " + union);
        
        ValueDomain intersection = domain1.intersection(domain2);
        System.err.println("Intersection : " + intersection);
    }
}
