/*
 * Carries an error message string, which getError returns unchanged.
 */
package com.sellenia.encoded;

// vim:sw=4:sts=4

public class ProtocolParseError {
    private String error;

    public ProtocolParseError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
