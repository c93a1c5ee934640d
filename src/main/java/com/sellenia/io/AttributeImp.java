package com.sellenia.io;

// vim:sw=4:sts=4

// define methods for defining implementation classes for
// attributes which can provide the accessors and update methods
// for dynamic attributes.
public interface AttributeImp {

    /**
     * Supplies the name that AbstractAttribute.getName returns.
     */
    public String getName();
    /**
     * Returns the value as a string for the given node.
     */
    public String getValue(Object node);
    
    // getters and setters for primitive types. Reading/writing 1 byte
    public byte getByte(Object node) throws Exception;
    /**
     * Each setter writes to the node passed in; the implementation holds no node itself.
     */
    public void setByte(Object node, byte value) throws Exception;

    // getters and setters for primitive types. Reading/writing 2 bytes
    public short getShort(Object node) throws Exception;
    public void setShort(Object node, short value) throws Exception;
    
    // getters and setters for primitive types. Reading/writing 4 bytes
    public int getInt(Object node) throws Exception;
    public void setInt(Object node, int value) throws Exception;
    
    /**
     * No width is given for booleans.
     */
    public boolean getBoolean(Object node) throws Exception;
    public void setBoolean(Object node, boolean value) throws Exception;
    
    // special int access methods for int arrays.
    public int getIntAt(Object node, int index) throws Exception;
    /**
     * The index counts from 0 up to getArrayLength.
     */
    public void setIntAt(Object node,int index, int value) throws Exception;

    // getters and setters for primitive types. Reading/writing 8 bytes
    public long getLong(Object node) throws Exception;
    public void setLong(Object node, long value) throws Exception;
    
    // special long access methods for long arrays.
    public long getLongAt(Object node, int index) throws Exception;
    public void setLongAt(Object node, int index, long value) throws Exception;
    
    // getters and setters for primitive types. Reading/writing 4 bytes
    public float getFloat(Object node) throws Exception;
    public void setFloat(Object node, float value) throws Exception;
    
    // getters and setters for primitive types. Reading/writing 8 bytes
    public double getDouble(Object node) throws Exception;
    public void setDouble(Object node, double value) throws Exception;

    // special double access methods for double arrays.
    public double getDoubleAt(Object node, int index) throws Exception;
    /**
     * Like the other index setters, this writes to a single element.
     */
    public void setDoubleAt(Object node, int index, double value)
        throws Exception;

    // getters and setters for string
    public String getString(Object node) throws Exception;
    public void setString(Object node, String value) throws Exception;

    // string at index access for string arrays
    public String getStringAt(Object node, int index) throws Exception;
    public void setStringAt(Object node, int index, String value)
        throws Exception;
        
    /**
     * The object forms carry values with no primitive accessor.
     */
    public Object getObject(Object node) throws Exception;
    public void setObject(Object node, Object value) throws Exception;

    /**
     * For arrays of objects; the index counts from 0 up to getArrayLength.
     */
    public Object getObjectAt(Object node, int index) throws Exception;
    public void setObjectAt(Object node, int index, Object value)
        throws Exception;

    // to get length of the arrays.
    public int getArrayLength(Object node) throws Exception;
}
