/*
 * Returns the same fixed text for any TermMap and ignores the map; toString quotes it, so abc
 * shows as 'abc'.
 */
package com.sellenia.term.util;

import com.sellenia.term.TermMap;

public class ConstantStringMaker implements StringMaker {

    private String str;

    public ConstantStringMaker(String str) {
        this.str = str;
    }

    public String getString(TermMap index) {
        return str;
    }

    public String toString() {
        return "'" + str + "'";
    }
}
