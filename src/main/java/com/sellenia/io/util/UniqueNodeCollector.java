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
 * Collects unique nodes in order of first visit and counts every visit request.
 */
public class UniqueNodeCollector implements NodeVisitor
{

    InstanceSet visited;
    List uniques;
    Set dataIDSet;
    long total;
    boolean loadProxies = false;

    /**
     * Constructor.
     */
    public UniqueNodeCollector()
    {
        visited = new InstanceSet();
        uniques = new LinkedList();
        dataIDSet = new TreeSet();
        total = 0;
    }

    /**
     * Reset the visitor.
     * Clear data before reading the next file.
     */
    public void reset()
    {
        visited.clear();
        uniques.clear();
        // Zeroes the count and clears the nodes, but keeps the data identifiers.
        total = 0;
    }

    /**
    * Add node to the list of visited nodes.
    * @return false if the node is unique and has already been visited,
    * true otherwise.
    */
    public boolean visitNode(Object node, Definition def)
    {
        // Counted before the unique check, so repeats and non-unique nodes are included.
        total++;
        if (def.isUnique())
        {
            if (visited.contains(node))
            {
                return false;
            }
            else
            {
                visited.add(node);
                // The list gives the order of first visits, while visited answers membership.
                uniques.add(node);
            }
        }
        return true;
    }

    /**
    * Ignored.
    */
    public void visitNodeID(NodeID nodeID)
    {
    }

    /**
     * Adds DataID to visited data.
     */
    public void visitData(DataID dataID)
    {
        // A TreeSet, so DataIDs must be mutually comparable. Duplicates are dropped.
        dataIDSet.add(dataID);
    }

    /**
     * Get list of unique objects which have been visited.
     */
    public List getVisitedNodes()
    {
        // Returns the live list, not a copy.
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
     * Get total number visit requests in current file.
     */
    public long getTotal()
    {
        return total;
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
