package com.sellenia.io.attribute;

import com.sellenia.io.Action;
import com.sellenia.io.NodeInitializer;
import com.sellenia.io.NodeParseError;

import java.lang.reflect.Method;

/**
 * This class represents a generic method call on a node.
 * The method is invoked when the node is initialized.
 *
 */
public class MethodCall
implements NodeInitializer
{
    /**
     * The method that will be called.
     */
    private Method method;

    /**
     * Constructor. Makes the method accessible.
     */
    public MethodCall(Method method)
    {
        this.method = method;
        // Made accessible so a non-public method can still be invoked.
        method.setAccessible(true);
    }

    public Action initialize(Object node)
    throws NodeParseError
    {
        try {
            // The null argument list means the method must take no parameters. Any failure becomes
            // a NodeParseError carrying only the message, and no follow-up action is returned.
            method.invoke(node, null);
        }
        catch (Exception e) {
            throw new NodeParseError(e.getMessage());
        }
        return null;
    }
}
