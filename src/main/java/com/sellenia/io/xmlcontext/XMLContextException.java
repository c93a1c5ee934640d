/*
 * Checked exception for the xmlcontext package that can carry a nested cause, whose class and
 * message getMessage appends.
 */
package com.sellenia.io.xmlcontext;

/**
 * Exception which should be thrown from within the xmlcontext package
 */

public class XMLContextException extends Exception {

    protected Throwable nested;

    public XMLContextException() {
	super();
    }

    public XMLContextException(String message) {
	super(message);
    }

    public XMLContextException(Throwable nested) {
	super();
	this.nested = nested;
    }

    public XMLContextException(Throwable nested, String message) {
	super(message);
	this.nested = nested;
    }
    
    public String getMessage() {
	if (nested == null) {
	    return super.getMessage();
	} else {
	    // The parts are joined with no separator, so new XMLContextException(new
	    // IOException("x")).getMessage() returns "nullNested exception is: java.io.IOException:
	    // x".
	    return super.getMessage() + 
		"Nested exception is: " + 
		nested.getClass().getName() + 
		": " + nested.getMessage();
	}
    }

}
