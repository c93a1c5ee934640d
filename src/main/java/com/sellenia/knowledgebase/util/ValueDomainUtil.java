package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.DoubleValue;
import com.sellenia.knowledgebase.value.IntValue;
import com.sellenia.knowledgebase.value.OrderedValueDomain;

/**
 * ValueDomainUtil provides utility method for working value domains.
 *
 *  <p>
 *
 * @see com.sellenia.knowledgebase.ValueDomain
 */
public class ValueDomainUtil {

    /**
     * Parse a string representation back to value using given domain
     * and it's properties. If domains are of discrete type, then
     * domain's values are queried for matching value, and if it
     * can't found, null is returned. If domain is of ordered type,
     * an exact value is created from string using the type of the
     * domain's bound. Integers and doubles are supported, but
     * locale sensitive floating point values can't be parsed.
     * <p>
     * @param text The text to parse into a value.
     * @param domain Domain instance to use to needed properties to parse the text into a value.
     * @return Reconstructed value or null, if none could be constructed.
     * @see com.sellenia.knowledgebase.value.DiscreteValueDomain
     * @see com.sellenia.knowledgebase.value.OrderedValueDomain
     * @see com.sellenia.knowledgebase.value.DoubleValue
     * @see com.sellenia.knowledgebase.value.IntValue
     */
    public static Value parseValue(final String text, ValueDomain domain) {
        if (domain instanceof DiscreteValueDomain) {
            DiscreteValueDomain discreteDomain = (DiscreteValueDomain)domain;
            // The single-element array lets the anonymous operation hand its result back, since
            // captured locals must be final.
            final Value[] valueHolder = new Value[] { null };
            discreteDomain.forEachValue(new ValueOperation() {
                public boolean perform(Value value) {
                    // Compares each value's string form exactly, so case and whitespace matter.
                    // The first match stops the walk.
                    if (value.getStringValue(0).equals(text)) {
                        valueHolder[0] = value;
                        return false;
                    }
                    return true;
                }
            });
            return valueHolder[0];
        }
        else if (domain instanceof OrderedValueDomain) {
            OrderedValueDomain orderedDomain = (OrderedValueDomain)domain;
            Value bound = orderedDomain.getLowerBound();
            // The lower bound decides the number type, and the upper bound is used only when no
            // lower bound is set. A domain with neither bound yields null.
            if (bound == null) {
                bound = orderedDomain.getUpperBound();
            }
            if (bound == null) {
                return null;
            }
            else if (bound instanceof DoubleValue) {
                // Bad text throws NumberFormatException rather than returning null. For example,
                // "1.5" parses but "1,5" throws.
                return new DoubleValue(Double.parseDouble(text));
            }
            else if (bound instanceof IntValue) {
                // Only plain integers parse: "42" works, while "42.0" throws
                // NumberFormatException.
                return new IntValue(Integer.parseInt(text));
            }
            return null;
        }
        return null;
    }

} // End of class ValueDomainUtil
