package com.sellenia.io;

// vim:sw=4:sts=4

public abstract class AbstractAttributeImp implements AttributeImp {

    // getters and setters for primitive types. Reading/writing 1 byte
    public byte getByte(Object node) throws Exception {
        // Every accessor throws UnsupportedOperationException by default. A subclass overrides
        // only the types its attribute actually stores.
        throw new UnsupportedOperationException();
    }

    public void setByte(Object node, byte value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for primitive types. Reading/writing 2 bytes
    public short getShort(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setShort(Object node, short value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for primitive types. Reading/writing 4 bytes
    public int getInt(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setInt(Object node, int value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean getBoolean(Object node) throws Exception {
        // The boolean pair has no stated width, unlike the numeric ones.
        throw new UnsupportedOperationException();
    }

    public void setBoolean(Object node, boolean value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // special int access methods for int arrays.
    public int getIntAt(Object node, int index) throws Exception {
        // The index forms are for array-valued attributes. Range checking is left to the override.
        throw new UnsupportedOperationException();
    }

    public void setIntAt(Object node, int index, int value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for primitive types. Reading/writing 8 bytes
    public long getLong(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLong(Object node, long value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // special long access methods for long arrays.
    public long getLongAt(Object node, int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setLongAt(Object node, int index, long value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for primitive types. Reading/writing 4 bytes
    public float getFloat(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setFloat(Object node, float value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for primitive types. Reading/writing 8 bytes
    public double getDouble(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    public void setDouble(Object node, double value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // special double access methods for double arrays.
    public double getDoubleAt(Object node, int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setDoubleAt(Object node, int index, double value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // getters and setters for string
    public String getString(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setString(Object node, String value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // string at index access for string arrays
    public String getStringAt(Object node, int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setStringAt(Object node, int index, String value) throws Exception {
        throw new UnsupportedOperationException();
    }
            
    /**
     * The object forms cover values with no primitive accessor.
     */
    public Object getObject(Object node) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setObject(Object node, Object value) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object getObjectAt(Object node, int index) throws Exception {
        throw new UnsupportedOperationException();
    }

    public void setObjectAt(Object node, int index, Object value) throws Exception {
        throw new UnsupportedOperationException();
    }

    // to get length of the arrays.
    public int getArrayLength(Object node) throws Exception {
        // This also throws by default, so an array subclass must override it along with the index
        // accessors.
        throw new UnsupportedOperationException();
    }
}
