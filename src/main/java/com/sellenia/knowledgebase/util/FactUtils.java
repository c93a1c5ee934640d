package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueDomainVisitor;
import com.sellenia.knowledgebase.composite.FactArray;
import com.sellenia.knowledgebase.composite.LogicalOperatorFact;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

/**
 * FactUtils contains utility methods for using facts with basic tasks.
 * For possible methods see {@link KnowledgeBaseUtils}.
 * <p>
 *
 * @see KnowledgeBaseUtils 
 */
public class FactUtils {

    /**
     * Always one decimal place: 2 prints as "2.0" and 3.14 as "3.1".
     */
    private static NumberFormat format = new DecimalFormat("0.0");

    /** Create a composite AND fact from given sub facts. */
    public static Fact createAnd(Fact[] facts) {
        return new LogicalOperatorFact(LogicalOperatorFact.AND, new FactArray(facts));
    }

    /** Prints out all the assignment chains of a given fact. */
    public static void printChains(Fact fact, PrintStream out) {
        int count = 0;
        Iterator iter = fact.chainIterator();
        while (iter.hasNext()) {
            // Numbering starts at 0, so the first line reads "0. " followed by the chain.
            out.println((count++) + ". " + (AssignmentChain)iter.next());
        }
    }

    /**
     * Creates a pretty printout of given value domain.
	 * This means that floating point numbers of value ranges
	 * are formatted with one decimal.
     * @param domain The domain to convert into a printable string.
     */
    public static String domainToPrettyString(ValueDomain domain) {
        final StringBuffer buffer = new StringBuffer();
        domain.visit(new ValueDomainVisitor() {
            public boolean visit(DiscreteValue value) {
                // The separator goes only before entries after the first. This gives "a, b, c"
                // with no leading or trailing comma.
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(value.toString());
                return true;
            }
            public boolean visit(ValueRange range) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                double lowerValue = range.getLowerBound().getDoubleValue(0);
                double upperValue = range.getUpperBound().getDoubleValue(0);
                // When the bounds are equal or reversed, only the lower bound is printed. For
                // example, 2..2 gives "2.0", while 1.5..4 gives "1.5..4.0".
                if (lowerValue < upperValue) {
                    buffer.append(format.format(lowerValue));
                    buffer.append("..");
                    buffer.append(format.format(upperValue));
                }
                else {
                    buffer.append(format.format(lowerValue));
                }
                return true;
            }
        });
        return buffer.toString();
    }

} // End of class FactUtils
