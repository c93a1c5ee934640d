package com.sellenia.io;

/**
 * recoveryMode is a static flag shared by every context and thread in the JVM.
 */
public class IOFlags {
    
    /**
     * Indicates if data read is recovery data.
     */
    public static boolean recoveryMode = false;

}
