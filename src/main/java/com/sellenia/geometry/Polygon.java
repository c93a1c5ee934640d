package com.sellenia.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of Points with value equality.
 */
public class Polygon {

    private List points;

    /**
     * @param points the corner Points, in order
     */
    public Polygon(List points) {
        this.points = new ArrayList(points);
    }

    public Polygon(Polygon other) {
        this(other.points);
    }

    /**
     * @return the number of points
     */
    public int size() {
        return points.size();
    }

    /**
     * @return the Points of this polygon, in order
     */
    public List getPoints() {
        return points;
    }

    public int hashCode() {
        return points.hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof Polygon) && points.equals(((Polygon) o).points);
    }

    public String toString() {
        return "Polygon" + points;
    }
}
