/*
 * Turns the values in a TermMap into a string; a null result means no string could be made.
 */
package com.sellenia.term.util;

import com.sellenia.term.TermMap;

public interface StringMaker {

    public String getString(TermMap index);
}
