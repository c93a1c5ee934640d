/*
 * Area whose equality, hash code and text form delegate to its outline polygon.
 */
package com.sellenia.geometry;

/**
 * 2-D area bounded by an outline polygon.
 */
public class Area {

    private Polygon outline;

    public Area(Polygon outline) {
        this.outline = outline;
    }

    public Area(Area other) {
        // The copy gets its own point list through Polygon's list-copying constructor, but the
        // Point objects themselves are shared.
        this.outline = new Polygon(other.outline);
    }

    public int hashCode() {
        return outline.hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof Area) && outline.equals(((Area) o).outline);
    }

    public String toString() {
        // Uses the list's text form, for example "Area[(0.0, 0.0), (1.0, 0.0)]".
        return "Area" + outline.getPoints();
    }
}
