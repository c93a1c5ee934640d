/*
 * Wraps another StringMaker and upper-cases its result, passing a null result through unchanged.
 */
package com.sellenia.term.util;

import com.sellenia.term.TermMap;

/**
 * Converts strings to upper case.
 */
public class UpperCaseStringMaker implements StringMaker {

    private StringMaker strMaker;

    public UpperCaseStringMaker(StringMaker strMaker) {
        this.strMaker = strMaker;
    }

    public String getString(TermMap index) {
        String str = strMaker.getString(index);
        if (str != null) {
            // toUpperCase without a Locale uses the JVM default locale, so output can differ
            // between systems.
            str = str.toUpperCase();
        }
        return str;
    }

    public String toString() {
        return "uppercase(" + strMaker + ")";
    }
}
