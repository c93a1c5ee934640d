package com.sellenia.io;

import java.util.Map;

// vim:sw=4:sts=4

public interface Attribute {

    public String getName();
    public String getValue(Object node);
    public void setImp(AttributeImp imp);
    public AttributeImp getImp();

    /**
     * write and read are a pair; what read takes in must match what write puts out.
     */
    public void write(Object node, NodeWriter writer)
        throws NodeWriterException;
    public void read(Object node, NodeReader reader)
        throws NodeReaderException;

    /**
     * Lets a visitor pick its handling through the overloads in AttributeVisitor.
     */
    public void visit(AttributeVisitor visitor);

    /**
     * allow derived attributes to perform actions on attributed nodes that
     * are being visited by a NodeVisitor.
     */
    public boolean visitNode(Object node, NodeVisitor visitor, Context context);

    /**
     * allow derived attributes to merge the changes of two versions
     * derived from a common ancestor.
     */
    public void mergeChanges(Object ancestor, Object left, Object right, Context context);
    
    /**
     * AbstractAttribute's default returns false and leaves checkSum unchanged.
     */
    public boolean updateCheckSum(Object node, CheckSum checkSum, Context context) throws Exception;

    /**
     * change the identifiers within the value of the given attribute
     * on node by using the map of old to new IDs.
     * @return the number of identifier references changed
     */
    public int changeIdentifiers(Object node, Map idMap, Context context) throws Exception;
}
