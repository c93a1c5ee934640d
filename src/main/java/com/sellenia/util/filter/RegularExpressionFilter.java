/*
 * Compiles the expression once, so an invalid one throws PatternSyntaxException at construction.
 */
package com.sellenia.util.filter;

import java.util.regex.Pattern;

/**
 * Accepts objects whose string form matches the regular expression.
 */
public class RegularExpressionFilter implements PredicateFilter {

    private String regexp;

    private Pattern pattern;

    public RegularExpressionFilter(String regexp) {
        this.regexp = regexp;
        this.pattern = Pattern.compile(regexp);
    }

    public boolean accept(Object o) {
        // matches() must cover the whole string, and String.valueOf turns null into "null", so the
        // pattern "n.*" accepts null.
        return pattern.matcher(String.valueOf(o)).matches();
    }

    public byte getPredicateType() {
        return 7;
    }

    public Object getValue() {
        return regexp;
    }
}
