/*
 * Base for value types in which every typed getter and setter throws UnsupportedOperationException
 * naming the concrete class, so a subclass overrides only the dimensions and types it really
 * stores. Comparison and the string getter are built on getDoubleValue. equals and hashCode also
 * throw until a subclass defines them.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.AtomicFact;
import com.sellenia.knowledgebase.MultiDimensional;
import com.sellenia.knowledgebase.Value;

public abstract class AbstractValue implements Value {


    public int getDimensions() {
        return 0;
    }

    public boolean valueAvailable(int dimension) {
        return false;
    }

    /**
     * Orders two values on one dimension by their double form via Double.compare, so both sides
     * must support getDoubleValue or the call throws.
     */
    public int compareTo(MultiDimensional other, int dimension) {
        return Double.compare(getDoubleValue(dimension), other.getDoubleValue(dimension));
    }

    public double getDoubleValue(int dimension) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void setDoubleValue(int dimension, double val) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public int getIntValue(int dimension) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void setIntValue(int dimension, int val) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public long getLongValue(int dimension) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public void setLongValue(int dimension, long val) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    /**
     * Falls back to the double form, e.g. 2.5 becomes "2.5"; it throws if getDoubleValue is not
     * overridden.
     */
    public String getStringValue(int dimension) {
        return Double.toString(getDoubleValue(dimension));
    }

    public void setStringValue(int dimension, String val) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    public AtomicFact getAtomicFact(int dimension) {
        throw new UnsupportedOperationException();
    }

    public void setAtomicFact(int dimension, AtomicFact fact) {
        throw new UnsupportedOperationException();
    }

    /**
     * Because this throws, a subclass kept in a hash set, such as the domains in this package,
     * must define its own equals and hashCode.
     */
    public boolean equals(Object obj) {
        throw new UnsupportedOperationException(
            getClass().getName() + ".equals() not implemented!");
    }

    public int hashCode() {
        throw new UnsupportedOperationException(
            getClass().getName() + ".hashCode() not implemented!");
    }
}
