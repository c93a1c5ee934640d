/*
 * Yields one term's value from a TermMap as text, formatted by the FieldCoding for that term; an
 * absent value yields null.
 */
package com.sellenia.term.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.FieldCoding;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;

public class TermStringMaker implements StringMaker {

    private Term term;

    private FieldCoding coding;

    /**
     * Looks up the term's FieldCoding from the whole Coding once here, not on each getString call.
     */
    public TermStringMaker(Term term, Coding codings) {
        this.term = term;
        coding = codings.getFieldCoding(term);
    }
    
    public TermStringMaker(Term term, FieldCoding coding) {
        this.term = term;
        this.coding = coding;
    }

    public String getString(TermMap index) {
        Object val = index.get(term);
        return val != null ? coding.toString(val) : null;
    }
    
    public String toString() {
        return "[" + term + "]";
    }
}
