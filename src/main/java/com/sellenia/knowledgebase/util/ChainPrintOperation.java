package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.AssignmentChainOperation;

import java.io.PrintStream;

/**
 * Chain operation is for printing each assignment chain to a given output stream.
 */
public class ChainPrintOperation implements AssignmentChainOperation {

    private PrintStream out;

    public ChainPrintOperation(PrintStream out) {
        this.out = out;
    }

    /** Prints an assignment chain to given output stream. */
    public boolean perform(AssignmentChain chain) {
        // Prints one line per chain using the chain's own string form. Returning true lets the
        // iteration cover every chain.
        out.println(chain);
        return true;
    }

} // End of class ChainPrintOperation
