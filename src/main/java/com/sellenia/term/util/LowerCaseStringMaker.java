/*
 * Wraps another StringMaker and lower-cases its result, passing a null result through unchanged.
 */
package com.sellenia.term.util;

import com.sellenia.term.TermMap;

/**
 * Converts strings to lower case.
 */
public class LowerCaseStringMaker implements StringMaker {

    private StringMaker strMaker;

    public LowerCaseStringMaker(StringMaker strMaker) {
        this.strMaker = strMaker;
    }

    public String getString(TermMap index) {
        String str = strMaker.getString(index);
        if (str != null) {
            // toLowerCase without a Locale uses the JVM default locale, so output can differ
            // between systems.
            str = str.toLowerCase();
        }
        return str;
    }

    public String toString() {
        return "lowercase(" + strMaker + ")";
    }
}
