package com.sellenia.io.util;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeVisitor;
import com.sellenia.util.collections.InstanceSet;

import org.apache.commons.collections.Closure;

/**
 * Calls the given closure on all the visited nodes.
 * By default loads all read object's which represents a proxy of
 * some object.
 * <br/>
 * Typical use:
 * <pre>
 *  Closure print = new Closure()
 *   {
 *     public void execute(Object o)
 *         { System.out.println(o); }
 *   };
 *  reader.readAll(new ForEachNode(print));
 * </pre>
 * Will print all objects read from the stream.
 */
public class ForEachNode implements NodeVisitor
{

    Closure closure;
    InstanceSet visited;
    /**
     * Proxies are loaded by default here, unlike the collectors, which default to false.
     */
    boolean loadProxies = true;

    /**
     * Constructor.
     * @param closure Closure for each visited object.
     */
    public ForEachNode(Closure closure)
    {
        this.closure = closure;
        visited = new InstanceSet();
    }

    /**
    * Executes the closure on the node unless it is a unique node
    * that has already been visited.
    * @return true Object will be read and returned by NodeReader.
    */
    public boolean visitNode(Object node, Definition def)
    {
        // Only nodes with a unique definition are tracked. Other nodes run the closure every time
        // they are visited.
        if (def.isUnique())
        {
            if (visited.contains(node))
            {
                // A repeated unique node is skipped without calling the closure again.
                return false;
            }
            else
            {
                visited.add(node);
            }
        }
        // The closure runs before the node is reported as to be read.
        closure.execute(node);
        return true;
    }

    /**
     * Does nothing.
     */
    public void visitNodeID(NodeID nodeID)
    {
    }

    /**
     * Does nothing.
     */
    public void visitData(DataID dataID)
    {
    }

    /**
     * Set whether Proxy's should be loaded on read.
     * Proxies can cause mass reading of objects which is not always desired.
     * @param on true if proxies should be loaded when read.
     */
    public void setLoadAll(boolean on)
    {
        this.loadProxies = on;
    }

    public boolean loadAll()
    {
        return loadProxies;
    }

}
