/*
 * Holds a singly linked chain of value ranges, each flagged as included or excluded, and answers
 * whether a single value or a whole range is covered by it. Lookups start at this entry and follow
 * next. The first entry whose range fully contains the query decides the answer with its flag, so
 * earlier entries take precedence over later ones.
 */
package com.sellenia.knowledgebase.value;

public class RangeEntry {

    ValueRange range;
    
    boolean included;
    
    RangeEntry next;
    
    RangeEntry(ValueRange range) {
        this(range, true, null);
    }

    RangeEntry(ValueRange range, boolean include) {
        this(range, include, null);
    }
    
    RangeEntry(ValueRange range, boolean include, RangeEntry next) {
        this.range = range;
        this.included = include;
        this.next = next;
    }
    
    RangeEntry(RangeEntry entry) {
        this.range = entry.range;
        this.included = entry.included;
        // Copies the whole chain recursively, so the copy gets new RangeEntry objects down the
        // chain, while the ValueRange objects are shared with the source.
        this.next = entry.next != null ? new RangeEntry(entry.next) : null;
    }

    public RangeEntry getNext() {
        return next;
    }
    
    public ValueRange getRange() {
        return range;
    }

    public boolean isIncluded() {
        return included;
    }

    boolean includes(ValueRange r) {
        if (range.includes(r)) {
            return included;
        }
        else if (next == null) {
            return false;
        }
        else if (range.overlaps(r)) {
            if (!included) {
                return false;
            }
            // When an included range covers only part of r, the pieces of r that stick out below
            // and above it must be covered further down the chain. Example: range [0..10] and r
            // [5..15] give no lower cut and an upper cut of [10..15].
            ValueRange lowCut = range.getLowerCut(r);
            ValueRange highcut = range.getUpperCut(r);
            return (lowCut == null || next.includes(lowCut)) && (highcut == null || next.includes(highcut));
        }
        else {
            return next.includes(r);
        }
    }

    boolean includes(OrderedValue value) {
        if (range.includes(value)) {
            return included;
        }
        else {
            return next != null ? next.includes(value) : false;
        }
    }

}
