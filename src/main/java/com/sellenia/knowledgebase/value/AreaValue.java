/*
 * Wraps an Area as a discrete value whose equality, hash and text all delegate to the wrapped
 * area.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.geometry.Area;
import com.sellenia.knowledgebase.Value;

public class AreaValue extends AbstractValue implements DiscreteValue {
    private Area area;

    public AreaValue() {
    }

    public AreaValue(Area area) {
        this.area = area;
    }

    
    /**
     * Builds the copy from new Area(area) instead of reusing this value's reference.
     */
    public Value createCopy() {
        return new AreaValue(new Area(area));
    }

    public int hashCode() {
        return area.hashCode();
    }

    public boolean equals(Object val) {
        return val instanceof AreaValue && area.equals(((AreaValue) val).area);
    }

    public Area getArea() {
        return area;
    }

    public String toString() {
        return area.toString();
    }

    /**
     * Zero dimensions, so no per-dimension accessor applies.
     */
    public int getDimensions() {
        return 0;
    }
}
