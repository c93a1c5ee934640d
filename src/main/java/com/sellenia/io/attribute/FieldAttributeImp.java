/*
 * An AttributeImp backed directly by a reflected Field. Each scalar accessor reads or writes that
 * field on the given node through the matching typed Field method. The *At variants first fetch
 * the array stored in the field and then use java.lang.reflect.Array at the given index, so the
 * field must already hold an array long enough for that index. The field is made accessible when
 * it is set, so private members can be reached.
 */
package com.sellenia.io.attribute;

import com.sellenia.io.AttributeImp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class FieldAttributeImp implements AttributeImp {

    /**
     * May be null; getName and the two setters check for null, but the accessors do not.
     */
    protected Field field;

    /**
     * The constructor is protected, so instances come from subclasses or from classes in this
     * package, such as the attributes here.
     */
    protected FieldAttributeImp(Field field) {
        this.field = field;
        if (field != null) {
            // setAccessible opens private fields to reflection. It can throw a runtime exception
            // where the platform forbids that access.
            field.setAccessible(true);
        }
    }

    public Field getField() {
        return this.field;
    }

    /**
     * A replacement field is made accessible in the same way; null is stored as is.
     */
    public void setField(Field field) {
        this.field = field;
        if (field != null) {
            field.setAccessible(true);
        }
    }

    @Override
    public String getName() {
        return (field != null) ? field.getName() : null;
    }

    @Override
    public String getValue(Object node) {
        try {
            Object val = field.get(node);
            // Display helper that never throws: a null value shows as "NULL" and any failure shows
            // as "???".
            return (val != null) ? val.toString() : "NULL";
        } catch (Exception e) {
            return "???";
        }
    }

    @Override
    public byte getByte(Object node) throws Exception {
        // The typed Field getters widen but never narrow. For example, getInt works on a byte
        // field, but getByte on an int field throws IllegalArgumentException.
        return field.getByte(node);
    }

    @Override
    public void setByte(Object node, byte v) throws Exception {
        // The typed setters widen the same way: setByte can store into an int field, but setInt
        // into a byte field throws.
        field.setByte(node, v);
    }

    @Override
    public short getShort(Object node) throws Exception {
        return field.getShort(node);
    }

    @Override
    public void setShort(Object node, short v) throws Exception {
        field.setShort(node, v);
    }

    @Override
    public int getInt(Object node) throws Exception {
        return field.getInt(node);
    }

    @Override
    public void setInt(Object node, int v) throws Exception {
        field.setInt(node, v);
    }

    @Override
    public boolean getBoolean(Object node) throws Exception {
        return field.getBoolean(node);
    }

    @Override
    public void setBoolean(Object node, boolean v) throws Exception {
        field.setBoolean(node, v);
    }

    @Override
    public int getIntAt(Object node, int index) throws Exception {
        Object array = field.get(node);
        // The array is fetched again on every call. A null field value makes Array.getInt throw
        // NullPointerException, and an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return Array.getInt(array, index);
    }

    @Override
    public void setIntAt(Object node, int index, int v) throws Exception {
        Object array = field.get(node);
        Array.setInt(array, index, v);
    }

    @Override
    public long getLong(Object node) throws Exception {
        return field.getLong(node);
    }

    @Override
    public void setLong(Object node, long v) throws Exception {
        field.setLong(node, v);
    }

    @Override
    public long getLongAt(Object node, int index) throws Exception {
        Object array = field.get(node);
        // Array.getLong also widens int, short, byte and char elements.
        return Array.getLong(array, index);
    }

    @Override
    public void setLongAt(Object node, int index, long v) throws Exception {
        Object array = field.get(node);
        Array.setLong(array, index, v);
    }

    @Override
    public float getFloat(Object node) throws Exception {
        return field.getFloat(node);
    }

    @Override
    public void setFloat(Object node, float v) throws Exception {
        field.setFloat(node, v);
    }

    @Override
    public double getDouble(Object node) throws Exception {
        return field.getDouble(node);
    }

    @Override
    public void setDouble(Object node, double v) throws Exception {
        field.setDouble(node, v);
    }

    @Override
    public double getDoubleAt(Object node, int index) throws Exception {
        Object array = field.get(node);
        // Array.getDouble also reads float[] or int[] elements by widening them.
        return Array.getDouble(array, index);
    }

    @Override
    public void setDoubleAt(Object node, int index, double v) throws Exception {
        Object array = field.get(node);
        Array.setDouble(array, index, v);
    }

    @Override
    public String getString(Object node) throws Exception {
        // The cast throws ClassCastException if the field holds something other than a String; a
        // null value is returned as null.
        return (String) field.get(node);
    }

    @Override
    public void setString(Object node, String v) throws Exception {
        field.set(node, v);
    }

    @Override
    public String getStringAt(Object node, int index) throws Exception {
        Object array = field.get(node);
        // The element is cast the same way, so a non-String element throws ClassCastException.
        return (String) Array.get(array, index);
    }

    @Override
    public void setStringAt(Object node, int index, String v) throws Exception {
        Object array = field.get(node);
        // For a primitive array, Array.set unwraps the value, so storing a String into an int[]
        // throws IllegalArgumentException.
        Array.set(array, index, v);
    }

    @Override
    public Object getObject(Object node) throws Exception {
        return field.get(node);
    }

    @Override
    public void setObject(Object node, Object v) throws Exception {
        // For a primitive field, Field.set unwraps a matching wrapper: an Integer can be stored
        // into an int field, but null cannot.
        field.set(node, v);
    }

    @Override
    public Object getObjectAt(Object node, int index) throws Exception {
        Object array = field.get(node);
        return Array.get(array, index);
    }

    @Override
    public void setObjectAt(Object node, int index, Object v) throws Exception {
        Object array = field.get(node);
        Array.set(array, index, v);
    }

    @Override
    public int getArrayLength(Object node) throws Exception {
        Object array = field.get(node);
        // Array.getLength throws IllegalArgumentException when the field holds a value that is not
        // an array.
        return Array.getLength(array);
    }
}
