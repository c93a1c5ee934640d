/*
 * Wraps a polygon as a discrete value whose dimensions are its flattened point coordinates, x0,
 * y0, x1, y1 and so on, two per point. Copies duplicate the polygon through its copy constructor.
 * Equality, hashing and text all delegate to Polygon.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.geometry.Point;
import com.sellenia.geometry.Polygon;
import com.sellenia.knowledgebase.Value;

import java.util.Iterator;

public class PolygonValue 
	extends AbstractValue
	implements DiscreteValue 
{

	private Polygon polygon;
	
	public PolygonValue() {
	}
	
	public PolygonValue(Polygon polygon) {
		this.polygon = polygon;
	}
	
	/**
	 * @see com.sellenia.knowledgebase.Value#createCopy()
	 */
	public Value createCopy() {
		return new PolygonValue(new Polygon(polygon));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return polygon.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object val) {
		if (!(val instanceof PolygonValue))
			return false;

		return (polygon.equals(((PolygonValue)val).polygon));
	}

	public Polygon getPolygon() {
		return polygon;
	}
	
	
	
	public String toString() {
	    return polygon.toString();
	}

	
	/**
	 * @see com.sellenia.knowledgebase.value.DiscreteValue#getDimensions()
	 */
	public int getDimensions() {
		return polygon.size() * 2;
	}
	
	/**
	 * @see com.sellenia.knowledgebase.value.DiscreteValue#getDoubleValue(int)
	 */
	public double getDoubleValue(int dimension) {
		// Example: dimension 5 on a three-point polygon skips two points (5 to 3 to 1) and returns
		// the third point's y. When the points run out while dimension is still 2 or more,
		// IllegalArgumentException follows. On a polygon with points, a negative dimension matches
		// no case and throws the same.
		Iterator iter = polygon.getPoints().iterator();
		// skip whole points, each of which spans two dimensions
		while (((dimension >= 2) && iter.hasNext())) {
			iter.next();
			dimension -= 2;
		}
			
		if (dimension >= 2)
			throw new IllegalArgumentException();

		Point point = (Point)iter.next();
		switch (dimension) {
		case 0 : return point.getX();
		case 1 : return point.getY();
		}
		
		throw new IllegalArgumentException();
	}
}
