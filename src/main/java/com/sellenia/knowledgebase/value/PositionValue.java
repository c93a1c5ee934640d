/*
 * Wraps a Position as an ordered value with two numeric dimensions, 0 for x and 1 for y. Reads and
 * writes go straight to the wrapped Position, so setters change it in place, and string access
 * converts through double. Ordering, equality and hashing delegate to Position.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.Value;

public class PositionValue 
    extends AbstractValue
    implements OrderedValue
{
    
    private Position position;
    
    public PositionValue() {
    }
    
    public PositionValue(Position position)  {
        this.position = position;
    }

    /* (non-Javadoc)
     * @see com.sellenia.knowledgebase.Value#createCopy()
     */
    public Value createCopy() {
        // Builds a new Position object, so setDoubleValue on the copy changes that object and not
        // the original's Position.
        return new PositionValue(new Position(position));
    }
    
    public int hashCode() {
        return position.hashCode();
    }
    
    public boolean equals(Object val) {
        if (!(val instanceof PositionValue)) return false;
        return position.equals(((PositionValue)val).getPosition());
    }
    
    public int compareTo(Object val) {
        // Casts without a type check, so comparing with any other value class throws
        // ClassCastException; IntValue and LongValue return 0 in that case.
        return (position.compareTo(((PositionValue)val).getPosition()));
    }

    /** 
     * @return position for this PositionValue
     */
    public Position getPosition() {
        return position;
    }
    
    public String toString() {
        return position.toString();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    public int getDimensions() {
        return 2; // x and y.
    }
    
    public double getDoubleValue(int dimension) {
        switch (dimension) {
            case 0: return position.getX();
            case 1: return position.getY();
        }
        
        throw new IllegalArgumentException();
    }

    /**
     * Any dimension other than 0 or 1 throws IllegalArgumentException, matching getDoubleValue.
     */
    public void setDoubleValue(int dimension, double val) {
        switch (dimension) {
        	case 0: position.setX(val); break;
        	case 1: position.setY(val); break;
        	default : throw new IllegalArgumentException();
        }
    }
    
    public String getStringValue(int dimension) {
        // Formats through Double.toString, so an x of 2 reads as "2.0".
        return Double.toString(getDoubleValue(dimension));
    }
    
    public void setStringValue(int dimension, String val) {
        // Throws NumberFormatException when the text does not parse as a double.
        setDoubleValue(dimension, Double.parseDouble(val));
    }
}
