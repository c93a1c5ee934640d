package com.sellenia.net.protocol;

/**
 * If implemented, this interface can be used to create error messages for parse errors
 * based on the given parse error message.
 * 
 * 
 */
public interface ErrorMessageFactory 
{
    Object createErrorMessage( String errorMsg );

    /**
     * Used when a protocol supplies no factory; returns null for every error.
     */
    public static ErrorMessageFactory NULL = new ErrorMessageFactory()
    {
        public Object createErrorMessage( String errorMsg )
        {
            return null;
        }
    };
}
