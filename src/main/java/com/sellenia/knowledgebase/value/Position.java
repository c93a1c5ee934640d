/*
 * Mutable position with double coordinates whose ordering, equality and hash code all follow the
 * same bit-level comparison of x and then y.
 */
package com.sellenia.knowledgebase.value;

/**
 * Mutable 2-D position, ordered by x and then by y.
 */
public class Position implements Comparable {

    private double x;
    private double y;

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Position(Position other) {
        this(other.x, other.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * x decides first and y only breaks ties, so (1, 5) sorts before (2, 0).
     */
    public int compareTo(Object o) {
        Position p = (Position) o;
        int result = Double.compare(x, p.x);
        return result != 0 ? result : Double.compare(y, p.y);
    }

    public int hashCode() {
        // Because the hash is computed from the current coordinates, a Position must not be
        // changed through setX or setY while it is a key in a hash-based collection.
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    public boolean equals(Object o) {
        // Equality is defined through compareTo, so it always agrees with the ordering, including
        // NaN equal to NaN and 0.0 different from -0.0.
        return (o instanceof Position) && compareTo(o) == 0;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
