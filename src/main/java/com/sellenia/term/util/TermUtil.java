/*
 * Builds terms and string formats from configuration and text, using the Coding given at
 * construction to format term values. A term is written as two numbers joined by a colon, such as
 * 1:2, and parseFormat turns a format string into a chain of StringMakers that later renders a
 * TermMap, with errors reported through the logger.
 */
package com.sellenia.term.util;

import com.sellenia.coding.Coding;
import com.sellenia.term.Term;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.log4j.Logger;

public class TermUtil {

    private Coding coding;

    private Logger logger;

    public TermUtil(Coding coding, Logger logger) {
        this.coding = coding;
        this.logger = logger;
    }

    /**
     * Returns null if the named child element is absent or lacks a format attribute; otherwise the
     * result of parseFormat, which may itself be null.
     */
    public StringMaker getStringMaker(Configuration conf, String name) {
        Configuration c = conf.getChild(name, false);
        if (c == null) {
            return null;
        }
        String format = c.getAttribute("format", null);
        if (format == null) {
            return null;
        }
        return parseFormat(format);
    }

    /**
     * Reads the attributes voc and term as numbers; a null configuration or a missing attribute
     * gives null.
     */
    public Term getTerm(Configuration conf) {
        if (conf == null) {
            return null;
        }
        String vocID = conf.getAttribute("voc", null);
        String termID = conf.getAttribute("term", null);
        if (vocID == null || termID == null) {
            return null;
        }
        return getTerm(vocID, termID);
    }

    /**
     * Scans the format once, gathering literal text in buf and turning each {...} into a term
     * maker. state 1 means the previous character was a backslash, so the next character is taken
     * literally: a backslash before { gives a literal {, and two backslashes give one.
     */
    public StringMaker parseFormat(String format) {
        CompositeStringMaker strMakers = new CompositeStringMaker();
        StringBuffer buf = new StringBuffer();
        int state = 0;
        int fieldCount = 0;
        for (int i = 0; i < format.length(); i++) {
            char ch = format.charAt(i);
            if (ch == '\\') {
                if (state == 1) {
                    buf.append('\\');
                    state = 0;
                } else {
                    state = 1;
                }
            } else if (state == 1) {
                buf.append(ch);
                state = 0;
            } else if (ch == '{') {
                // Literal text gathered so far is flushed as its own constant maker first, keeping
                // output order; Dear {1:2} gives 'Dear ' then the term.
                if (buf.length() > 0) {
                    strMakers.addChild(new ConstantStringMaker(buf.toString()));
                    buf = new StringBuffer();
                }
                int first = i + 1;
                boolean endFound = false;
                // Searches for the closing brace; the text between, such as 1:2 or uppercase(1:2),
                // names the term. With no closing brace the whole format yields null.
                for (i++; i < format.length(); i++) {
                    if (format.charAt(i) == '}') {
                        String termName = format.substring(first, i);
                        boolean toUpper = false;
                        boolean toLower = false;
                        if (termName.startsWith("uppercase(")) {
                        	toUpper = true;
                        	// Drops the ten-character prefix and the last character, so
                        	// uppercase(1:2) leaves 1:2.
                        	termName = termName.substring(10, termName.length() - 1);
                        	logger.debug("Term " + termName + " converted to uppercase!");
                        } else if (termName.startsWith("lowercase(")) {
                        	toLower = true;
                        	termName = termName.substring(10, termName.length() - 1);
                        	logger.debug("Term " + termName + " converted to lowercase!");
                        }
                        // An unparsable term name rejects the whole format with null after
                        // logging, rather than skipping that placeholder.
                        Term term = parseTerm(termName);
                        if (term == null) {
                            logger.error("Not a valid term: " + termName);
                            return null;
                        }
                        StringMaker strMaker = new TermStringMaker(term, coding);
                        if (toUpper) {
                        	strMaker = new UpperCaseStringMaker(strMaker);
                        } else if (toLower) {
                        	strMaker = new LowerCaseStringMaker(strMaker);
                        }
                        strMakers.addChild(strMaker);
                        endFound = true;
                        break;
                    }
                }
                if (!endFound) {
                    return null;
                }
            } else {
                buf.append(ch);
            }
        }
        if (buf.length() > 0) {
            strMakers.addChild(new ConstantStringMaker(buf.toString()));
        }
        // An empty format, or one made only of a lone backslash, produces no makers and yields
        // null.
        if (strMakers.getChildCount() == 0) {
            return null;
        }
        return strMakers;
    }

    /**
     * Splits at the first colon, so 1:2 passes 1 and 2 to getTerm; text without a colon yields
     * null.
     */
    public Term parseTerm(String termStr) {
        int pos = termStr.indexOf(':');
        if (pos < 0) {
            return null;
        }
        return getTerm(termStr.substring(0, pos), termStr.substring(pos + 1));
    }

    /**
     * Integer.decode accepts decimal, 0x hex and leading-zero octal, so 0x10 is 16 and 010 is 8.
     * Values are narrowed to short, so 70000 wraps to 4464; a non-number or null makes decode
     * throw and the result null.
     */
    public Term getTerm(String vocStr, String termStr) {
    	try {
	        Integer vocID = Integer.decode(vocStr);
	        Integer termID = Integer.decode(termStr);
	        return new Term(vocID.shortValue(), termID.shortValue());
    	} catch (Exception e) {
    		// not a valid number: no term
    	}
    	return null;
    }

}
