/*
 * Unchecked exception that keeps an optional cause in its own field and folds that cause into its
 * message and stack trace.
 */
package com.sellenia.io;

import java.io.PrintStream;

public class DatabaseProxyException extends RuntimeException {
    
    Exception e;
    
    public DatabaseProxyException(String msg)
    {
        super(msg);
    }

    public DatabaseProxyException(String msg, Exception e)
    {
        super(msg);
        this.e = e;
    }
    
    /**
     * With a cause set, prints the cause's trace instead of this exception's own.
     */
    public void printStackTrace(PrintStream out)
    {
        out.println("DatabaseProxyException: "+getMessage());
        
        if (e != null)
            e.printStackTrace(out);
        else
            super.printStackTrace(out);
    }
    
    /**
     * With a cause, appends the cause's class and message: "load failed" with an IOException
     * saying "disk full" gives "load failed java.io.IOException: disk full".
     */
    public String getMessage()
    {
        if (e != null)
            return super.getMessage()+" "+e.getClass().getName()+": "+e.getMessage();
        else
            return super.getMessage();
    }
}
