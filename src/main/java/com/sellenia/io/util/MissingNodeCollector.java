package com.sellenia.io.util;

import com.sellenia.document.DataID;
import com.sellenia.document.NodeID;
import com.sellenia.io.Definition;
import com.sellenia.io.NodeVisitor;
import com.sellenia.util.collections.InstanceSet;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds and lists missing nodes when reading a node file.
 * If all objects were read (not proxies), this visitor goes through
 * the file and finds identifiers of objects in the file which are not in
 * the file.
 * <br/>
 * Repeat the scan until no more missing nodes are found.
 */
public class MissingNodeCollector implements NodeVisitor
{

    InstanceSet visited;
    List uniques;
    Set dataIDSet;
    Set missing;
    /**
     * Proxies are not loaded unless setLoadAll(true) is called.
     */
    boolean loadProxies = false;

    /**
     * Constructor.
     */
    public MissingNodeCollector()
    {
        visited = new InstanceSet();
        uniques = new LinkedList();
        dataIDSet = new TreeSet();
        missing = new TreeSet();
    }

    /**
     * Reset the visitor.
     * Clear data before reading the next file.
     */
    public void reset()
    {
        // Keeps the data identifiers and the missing set. Use clearMissingNodes to empty the
        // latter.
        visited.clear();
        uniques.clear();
    }

    /**
    * Add node to the list of visited nodes.
    * @return false if the node is unique and has already been visited,
    * true otherwise.
    */
    public boolean visitNode(Object node, Definition def)
    {
        if (def.isUnique())
        {
            if (visited.contains(node))
            {
                return false;
            }
            else
            {
                visited.add(node);
                // uniques keeps the order of first visits, while visited answers membership.
                uniques.add(node);
            }
        }
        return true;
    }

    /**
    * Adds nodeID to set of missing nodes.
    */
    public void visitNodeID(NodeID nodeID)
    {
        // Every identifier reported is added, and the set drops duplicates. A TreeSet needs the
        // IDs to be mutually comparable, otherwise add throws ClassCastException.
        missing.add(nodeID);
    }

    /**
     * Adds DataID to visited data.
     */
    public void visitData(DataID dataID)
    {
        // Same ordering requirement as the missing set.
        dataIDSet.add(dataID);
    }

    /**
     * Get objects which have been visited.
     */
    public InstanceSet getVisitedObjects()
    {
        // Returns the live set, so a later reset empties it too.
        return visited;
    }

    /**
     * Get list of unique objects which have been visited.
     */
    public List getVisitedNodes()
    {
        return uniques;
    }

    /**
     * Get set of data identifiers which have been visited.
     */
    public Set getVisitedData()
    {
        return dataIDSet;
    }

    /**
     * Get the set of missing node identifiers.
     * Set contains nodes which were not added by {@link #visitNode}
     * but were visited by {@link #visitNodeID}.
     */
    public Set getMissingNodes()
    {
        return missing;
    }

    /**
     * Clear the current set of missing nodes.
     * Use before traversing the file again to see if there are
     * some new missing nodes found.
     */
    public void clearMissingNodes()
    {
        missing.clear();
    }

    /**
     * Check if any missing nodes where found.
     * @return true if nodes are missing.
     */
    public boolean hasMissingNodes()
    {
        // True after any visitNodeID since the last clearMissingNodes.
        return !missing.isEmpty();
    }

    public void printVisited(String filename)
    {
        try
        {
            // Overwrites the file. Errors are printed and not passed to the caller.
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            visited.print(out);
            out.close();
        }
        catch (java.lang.Exception ex)
        {
            ex.printStackTrace();
        }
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
