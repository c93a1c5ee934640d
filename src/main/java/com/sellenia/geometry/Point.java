/*
 * Point with double coordinates and value equality.
 */
package com.sellenia.geometry;

/**
 * Immutable 2-D point.
 */
public class Point {

    private double x;
    private double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int hashCode() {
        // Mixes the bit patterns of both coordinates, so the hash agrees with equals, which also
        // compares bits through Double.compare.
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    public boolean equals(Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, so (0.0, 1.0) and (-0.0,
        // 1.0) are different points.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
