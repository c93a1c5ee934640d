/*
 * Implements the attribute accessor interface by invoking a getter, a setter and an optional size
 * method reflectively on the node instead of touching a field. Primitive setters box the value
 * into its wrapper before invoking the setter. Primitive getters cast the returned object to that
 * exact wrapper and unbox it. Indexed variants pass the index as the first argument, so they
 * expect getter(int) and setter(int, value) signatures.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeImp;

import java.lang.reflect.Method;

/**
 * The MethodAttributeImp allows objects to be read and written using
 * get/set methods. This the same as using object fields.
 *
 */
public class MethodAttributeImp
implements AttributeImp
{
    private String name;
    private Method setterMethod;
    private Method getterMethod;
    /**
     * Used only by getArrayLength; the three-argument constructor leaves it null.
     */
    private Method sizeMethod;

    public MethodAttributeImp(
        String name,
        Method setterMethod,
        Method getterMethod)
    {
        this(name, setterMethod, getterMethod, null);
    }

    public MethodAttributeImp(
        String name,
        Method setterMethod,
        Method getterMethod,
        Method sizeMethod)
    {
        this.name = name;
        this.setterMethod = setterMethod;
        this.getterMethod = getterMethod;
        this.sizeMethod = sizeMethod;
    }

    //**** Getters/Setters ****

    public String getName()
    {
        return name;
    }

    /**
     * Display form of the value: the getter result's toString, "NULL" for a null result and "???"
     * if anything throws, so this method never propagates an exception.
     */
    public String getValue(Object node)
    {
        try {
            Object val = getterMethod.invoke(node);
            return ((val != null) ? val.toString() : "NULL");
        }
        catch (Exception ex) {
            return "???";
        }
    }

    //**** Byte ****
    public byte getByte(Object node)
    throws Exception
    {
        // Like every primitive getter here, the getter must return this exact wrapper; another
        // type throws ClassCastException and a null result throws NullPointerException, both
        // passed to the caller.
        return ((Byte)getterMethod.invoke(node)).byteValue();
    }

    public void setByte(Object node, byte value)
    throws Exception
    {
        // Method.invoke unwraps the Byte if the setter's parameter is the primitive byte.
        setterMethod.invoke(node, new Byte(value));
    }

    //**** Short ****
    public short getShort(Object node)
    throws Exception
    {
        return ((Short)getterMethod.invoke(node)).shortValue();
    }

    public void setShort(Object node, short value)
    throws Exception
    {
        setterMethod.invoke(node, new Short(value));
    }

    //**** Integer ****
    public int getInt(Object node)
    throws Exception
    {
        return ((Integer)getterMethod.invoke(node)).intValue();
    }

    public void setInt(Object node, int value)
    throws Exception
    {
        setterMethod.invoke(node, new Integer(value));
    }

    //**** Boolean ****
    public boolean getBoolean(Object node)
    throws Exception
    {
        return ((Boolean)getterMethod.invoke(node)).booleanValue();
    }

    public void setBoolean(Object node, boolean value)
    throws Exception
    {
        setterMethod.invoke(node, new Boolean(value));
    }

    //**** Integer Array ****
    public int getIntAt(Object node, int index)
    throws Exception
    {
        // The index is boxed as an Integer first argument; e.g. getIntAt(node, 3) invokes
        // getter(3) and unboxes the returned Integer.
        return ((Integer)getterMethod.invoke(node, new Integer(index))).intValue();
    }

    public void setIntAt(Object node, int index, int value)
    throws Exception
    {
        // The index precedes the value, matching a setter(int index, int value) signature.
        setterMethod.invoke(node, new Integer(index), new Integer(value));
    }

    //**** Long ****
    public long getLong(Object node)
    throws Exception
    {
        return ((Long)getterMethod.invoke(node)).longValue();
    }

    public void setLong(Object node, long value)
    throws Exception
    {
        setterMethod.invoke(node, new Long(value));
    }

    //**** Long Array ****
    public long getLongAt(Object node, int index)
    throws Exception
    {
        return ((Long)getterMethod.invoke(node, new Integer(index))).longValue();
    }

    public void setLongAt(Object node, int index, long value)
    throws Exception
    {
        setterMethod.invoke(node, new Integer(index), new Long(value));
    }

    //**** Float ****
    public float getFloat(Object node)
    throws Exception
    {
        return ((Float)getterMethod.invoke(node)).floatValue();
    }

    public void setFloat(Object node, float value)
    throws Exception
    {
        setterMethod.invoke(node, new Float(value));
    }

    //**** Double ****
    public double getDouble(Object node)
    throws Exception
    {
        return ((Double)getterMethod.invoke(node)).doubleValue();
    }

    public void setDouble(Object node, double value)
    throws Exception
    {
        setterMethod.invoke(node, new Double(value));
    }

    //**** Double Array ****
    public double getDoubleAt(Object node, int index)
    throws Exception
    {
        return ((Double)getterMethod.invoke(node, new Integer(index))).doubleValue();
    }

    public void setDoubleAt(Object node, int index, double value)
    throws Exception
    {
        setterMethod.invoke(node, new Integer(index), new Double(value));
    }

    //**** String ****
    public String getString(Object node)
    throws Exception
    {
        // The result is only cast, so a non-String result fails with ClassCastException.
        return (String)getterMethod.invoke(node);
    }

    public void setString(Object node, String value)
    throws Exception
    {
        setterMethod.invoke(node, value);
    }

    //**** String Array ****
    public String getStringAt(Object node, int index)
    throws Exception
    {
        return (String)getterMethod.invoke(node, new Integer(index));
    }

    public void setStringAt(Object node, int index, String value)
    throws Exception
    {
        setterMethod.invoke(node, new Integer(index), value);
    }

    //**** Object ****
    public Object getObject(Object node)
    throws Exception
    {
        // Object access passes the getter result and the setter argument through unchanged, null
        // included.
        return getterMethod.invoke(node);
    }

    public void setObject(Object node, Object value)
    throws Exception
    {
        setterMethod.invoke(node, value);
    }

    //**** Object Array ****
    public Object getObjectAt(Object node, int index)
    throws Exception
    {
        return getterMethod.invoke(node, new Integer(index));
    }

    public void setObjectAt(Object node, int index, Object value)
    throws Exception
    {
        setterMethod.invoke(node, new Integer(index), value);
    }

    //**** Array size ****

    public int getArrayLength(Object node)
    throws Exception
    {
        // Requires the four-argument constructor; with sizeMethod null this call throws
        // NullPointerException.
        return ((Integer)sizeMethod.invoke(node)).intValue();
    }
}
