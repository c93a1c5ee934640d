/*
 * Creates TextContext instances; ROLE holds this interface's fully qualified name.
 */
package com.sellenia.io.text;

public interface TextContextFactory {

    public static final String ROLE = TextContextFactory.class.getName();

    public TextContext createTextContext();
}
