package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.TupleOperation;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * KnowledgeBaseUtils contains utility methods for using knowledge base
 * with some basic tasks. For possible methods see {@link FactUtils}.
 * <p>
 *
 * @see FactUtils 
 */
public class KnowledgeBaseUtils {

    /** Prints a view to given print stream. */
    public static void printView(KnowledgeBaseView kbView, PrintStream out) {
        // Prints one tab-separated line per tuple, in the order the view's tuple collection
        // iterates.
        Iterator iter = kbView.getTuples().iterator();
        while (iter.hasNext()) {
            printTuple((Tuple)iter.next(), kbView, out);
        }
    }

    /** Prints the variables and tuple values of a view to given print stream. */
    public static void printValues(KnowledgeBaseView kbView, final PrintStream out) {
        Variable[] vars = kbView.getVariables();
        for (int i = 0; i < vars.length; ++i) {
            // Tabs go only between columns, so a line never starts or ends with a tab.
            if (i > 0) {
                out.print("\t");
            }
            out.print(vars[i]);
        }
        // Ends the header line. With no variables this still prints an empty line before the
        // tuples.
        out.println();
        kbView.forEachTuple(new TupleOperation() {
            public boolean perform(Tuple tuple) {
                for (int i = 0; i < tuple.size(); ++i) {
                    Value val = tuple.getValue(i);
                    if (i > 0) {
                        out.print("\t");
                    }
                    out.print(val);
                }
                out.println();
                // Returning true makes forEachTuple visit every tuple.
                return true;
            }
        });
    }

    /**
     * Prints a tuple's string values to given stream, separated by tabs.
     * @param tuple The tuple to print.
     * @param kbView The view of the tuple.
     * @param out The stream to print to.
     */
    public static void printTuple(Tuple tuple, KnowledgeBaseView kbView, PrintStream out) {
        int dimensions = tuple.getDimensions();
        // A tuple with no dimensions prints nothing, not even a line break.
        if (dimensions <= 0) {
            return;
        }
        out.print(tuple.getStringValue(0));
        for (int i = 1; i < dimensions; ++i) {
            out.print("\t" + tuple.getStringValue(i));
        }
        out.println();
    }

} // End of class KnowledgeBaseUtils
