package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactOperation;

import java.io.PrintStream;

/**
 * A basic fact operation for printing facts to a stream object.
 * <p>
 *
 * @see com.sellenia.knowledgebase.Fact#forEachAtomicFact
 * @see com.sellenia.knowledgebase.Fact#forEachFact
 */
public class FactPrintOperation implements FactOperation {

    private PrintStream out;

    /** Create a fact print operation using given print stream. */
    public FactPrintOperation(PrintStream out) {
        this.out = out;
    }

    // Implements the FactOperation interface.
    public boolean perform(Fact fact) {
        // Prints the fact's string form on its own line. Always returns true, so the traversal
        // covers every fact.
        out.println(fact);
        return true;
    }

} // End of class FactPrintOperation
