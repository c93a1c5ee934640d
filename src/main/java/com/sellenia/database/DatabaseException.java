/*
 * Database failure carrying an optional cause that is kept in its own field and folded into the
 * message and stack trace.
 */
package com.sellenia.database;

import java.io.PrintStream;

public class DatabaseException extends Exception {

    Exception e;
    
    public DatabaseException(String msg) {
        super(msg);
    }

    public DatabaseException(String msg, Exception e) {
        super(msg);
        this.e = e;
    }

    public void printStackTrace(PrintStream out) {
        out.println("DatabaseException: " + getMessage());
        // With a cause, only the cause's trace follows the message line; otherwise this
        // exception's own trace does.
        if (e != null)
            e.printStackTrace(out);
        else
            super.printStackTrace(out);
    }

    public String getMessage() {
        // E.g. message "load failed" with an IOException cause reads "load failed
        // java.io.IOException: " plus the cause's message.
        if (e != null)
            return super.getMessage() + " " + e.getClass().getName() + ": " + e.getMessage();
        else
            return super.getMessage();
    }

}
