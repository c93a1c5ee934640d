/*
 * Defines a range between two OrderedValue bounds, where a null bound means that side is
 * unbounded. It provides containment, overlap and cut operations used by RangeEntry. Every
 * comparison goes through ValueUtils, which gives null its unbounded meaning.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;

public class ValueRange {

    private OrderedValue lowerBound;
    
    private OrderedValue upperBound;

    public ValueRange(OrderedValue lower, OrderedValue upper) {
        this.lowerBound = lower;
        this.upperBound = upper;
    }

    /**
     * NaN on either side gives a null bound, which makes that side unbounded.
     */
    public ValueRange(double low, double high) {
        this(
            Double.isNaN(low) ? null : new DoubleValue(low),
            Double.isNaN(high) ? null : new DoubleValue(high)
        );
    }
    
    public OrderedValue getLowerBound() {
        return lowerBound;
    }

    public OrderedValue getUpperBound() {
        return upperBound;
    }

    public void set(OrderedValue lower, OrderedValue upper) {
        this.lowerBound = lower;
        this.upperBound = upper;
    }

    public boolean includes(Value value) {
        // Discrete values use closed bounds, so [1..3] contains 1 and 3.
        if (value instanceof DiscreteValue) {
            return
                ValueUtils.lessOrEqual(lowerBound, (OrderedValue)value) &&
                ValueUtils.greaterOrEqual(upperBound, (OrderedValue)value)
            ;
        }
        else {
            // Any other value uses open bounds, so the endpoints themselves are not included.
            return
                ValueUtils.less(lowerBound, (OrderedValue)value) &&
                ValueUtils.greater(upperBound, (OrderedValue)value)
            ;
        }
    }
    
    public boolean includes(ValueRange range) {
        // Holds only if this range reaches at least as far as the other range on both sides. An
        // unbounded side of the other range is covered only by an unbounded side here.
        return
            ValueUtils.lessOrEqual(lowerBound, range.getLowerBound()) &&
            ValueUtils.greaterOrEqual(upperBound, range.getUpperBound())
        ;
    }
    
    public boolean overlaps(ValueRange range) {
        // Ranges that only touch do not overlap. For [0..10] and [10..20], lessOrEqual(10, 10) is
        // true, so the result is false.
        return
            (upperBound == null || range.getLowerBound() == null ||
                !ValueUtils.lessOrEqual(upperBound, range.getLowerBound())) &&
            (lowerBound == null || range.getUpperBound() == null ||
                !ValueUtils.greaterOrEqual(lowerBound, range.getUpperBound()))
        ;
    }
    
    public ValueRange getUpperCut(ValueRange r) {
        // Returns the part of r above this range's upper bound, or null when r ends below that
        // bound. Example: this [0..10] and r [5..15] give [10..15].
        if (ValueUtils.less(r.getUpperBound(), upperBound)) {
            return null;
        }
        else {
            return new ValueRange(
                ValueUtils.max(upperBound, r.getLowerBound()),
                r.getUpperBound()
            );
        }
    }
    
    public ValueRange getLowerCut(ValueRange r) {
        // Returns the part of r below this range's lower bound, or null when r starts above that
        // bound. Example: this [5..10] and r [0..7] give [0..5].
        if (ValueUtils.greater(r.getLowerBound(), lowerBound)) {
            return null;
        }
        else {
            return new ValueRange(
                r.getLowerBound(),
                ValueUtils.min(lowerBound, r.getUpperBound())
            );
        }
    }
    
    @SuppressWarnings("unused")
    public boolean includes(ValueDomain subDomain) {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return "[" + lowerBound + ".." + upperBound + "]";
    }
}
