package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.MultiDimensional;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;

import org.apache.commons.lang.ObjectUtils;

/**
 * Implements a {@link Tuple} consisting of other {@link Value}s.
 */
public class TupleImp implements Tuple {
	
	/**
	 * Values in index order; their dimensions together form this tuple's dimensions, numbered in
	 * that order.
	 */
	protected Value[] values;
	
	private AbstractKnowledgeBaseView kbView;
	
	
	/**
	 * The array is kept as given, and value changes write into it.
	 */
	public TupleImp(Value[] values, AbstractKnowledgeBaseView kbView) {
		this.values = values;
		this.kbView = kbView;
	}
	
	public int size() {
		return values.length;
	}
	
	public Value getValue(int index) {
		return values[index];
	}
	
	/**
	 * Sets the value at the specified index.
	 * 
	 * <p>The actual setting of the value is done by the associated view.
	 */
	public void setValue(Value value, int index) {
	    // The value is not stored here. The view decides whether to apply it, which it does
	    // through setInternalValue.
	    kbView.requestChange(this, index, value);
	}
	
	/**
	 * Internal method for view to {@linkplain AbstractKnowledgeBaseView}.
	 */
	public void setInternalValue(int index, Value value) {		
		// ObjectUtils.equals treats two nulls as equal and allows either side to be null. The view
		// is notified only when the value really changes, and it receives the replaced value.
		if (! ObjectUtils.equals(this.values[index], value)) {
		    Value oldValue = this.values[index];
			this.values[index] = value;
		    kbView.tupleChanged(this, index, oldValue);
		}				
	}
	
	/**
	 * A null entry in newValues leaves that position unchanged. newValues must be at least as long
	 * as this tuple. The view gets one notification for all changes, with null in oldValues for
	 * positions that did not change.
	 */
	public boolean setInternalValues(Value[] newValues) {
		boolean changed = false;
		Value[] oldValues = new Value[values.length];
		for (int i = 0; i < values.length; i++) {
			if (newValues[i] != null && !newValues[i].equals(values[i])) {
				oldValues[i] = values[i];
				values[i] = newValues[i];
				changed = true;
			}
		}
		if (changed) {
			kbView.tupleChanged(this, oldValues);
		}
		return changed;
	}
	
	/** 
	 * Informs the view that this tuple has changed.
	 * 
	 * @param	index				index of the value that has its
	 *										data changed
	 */
	protected void fireValueChanged(int index) {
		kbView.tupleChanged(this, index, null);
	}

	/*-------------------------------------------------------------------
	 * MultiDimensional Implementation
	 *-------------------------------------------------------------------*/
	public int getDimensions() {
		int dimensions = 0;
		for(int i = 0; i < values.length; i++) {
			// A null value adds no dimensions.
			if (values[i] != null) {				
				dimensions += values[i].getDimensions();
			}
		}
		return dimensions;
	}
	
	/**
	 * Returns true if the dimension is present in the given value with the tuple.
	 */
	public boolean dimensionInValue(int dimension, int index) {
		// Tests whether the dimension, counted from the start of the value at index, falls inside
		// that value. If it does not and index is the last position, this throws instead of
		// returning false.
		if (dimension < 0) {
			throw new IllegalArgumentException();
		}
		
		if (values[index] == null) {
			throw new IllegalStateException("Value at index " + index + " is null");
		}	
		if (dimension < values[index].getDimensions()) {
			return true;
		} else {
			index++;
		}
		if (index >= values.length) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return false;
	}
	
	public boolean valueAvailable(int dimension) {
		for(int i = 0; i < values.length; i++) {					
			if (dimensionInValue(dimension, i)) {
				// dimension has been made local to values[i] by the subtractions in earlier
				// iterations. For example, with values of 2 and 3 dimensions, tuple dimension 3
				// becomes dimension 1 of the second value.
				return values[i].valueAvailable(dimension);
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}		
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	/**
	 * Compares this tuple to another tuple in the given dimension, using
	 * the value that contains that dimension.
	 * 
	 * <p>This method throws IllegalArgumentException, if the compared object is not
	 * a TupleImp.
	 */
	public int compareTo(MultiDimensional other, int dimension) {
		// The other tuple must have the same layout, because its value at the same index is
		// compared using the same local dimension.
		if (! (other instanceof TupleImp)) {
			throw new IllegalArgumentException();
		}
				
		for(int i = 0; i < values.length; i++) {
			if (dimensionInValue(dimension, i)) {
				return values[i].compareTo(((TupleImp)other).values[i], dimension);
			} else {
				dimension -= values[i].getDimensions();
			}			
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public double getDoubleValue(int dimension) {
		for(int i = 0; i < values.length; i++) {					
			if (dimensionInValue(dimension, i)) {
				return values[i].getDoubleValue(dimension);
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}			
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public void setDoubleValue(int dimension, double val) {
		for(int i = 0; i < values.length; i++) {				
			if (dimensionInValue(dimension, i)) {
			    // The copy must be taken before the value is changed in place, so the view can
			    // receive the old state. No notification is sent if the change leaves the value
			    // equal.
			    Value oldValue = values[i].createCopy();
			    values[i].setDoubleValue(dimension, val);
			    if (! values[i].equals(oldValue)) {
			        kbView.tupleChanged(this, i, oldValue);    
			    }
				return;
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}		
		}
		throw new ArrayIndexOutOfBoundsException();		
	}

	public int getIntValue(int dimension) {
		for(int i = 0; i < values.length; i++) {					
			if (dimensionInValue(dimension, i)) {
				return values[i].getIntValue(dimension);
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}			
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public void setIntValue(int dimension, int val) {
		for(int i = 0; i < values.length; i++) {				
			if (dimensionInValue(dimension, i)) {
			    Value oldValue = values[i].createCopy();
			    values[i].setIntValue(dimension, val);
			    if (! values[i].equals(oldValue)) {
			        kbView.tupleChanged(this, i, oldValue);    
			    }
				return;
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}		
		}
		throw new ArrayIndexOutOfBoundsException();		
	}
	
	public long getLongValue(int dimension) {
		for(int i = 0; i < values.length; i++) {					
			if (dimensionInValue(dimension, i)) {
				return values[i].getLongValue(dimension);
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}			
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public void setLongValue(int dimension, long val) {
		for(int i = 0; i < values.length; i++) {				
			if (dimensionInValue(dimension, i)) {
			    Value oldValue = values[i].createCopy();
			    values[i].setLongValue(dimension, val);
			    if (! values[i].equals(oldValue)) {
			        kbView.tupleChanged(this, i, oldValue);    
			    }
				return;
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}		
		}
		throw new ArrayIndexOutOfBoundsException();		
	}
	
	public String getStringValue(int dimension) {
		for(int i = 0; i < values.length; i++) {					
			if (dimensionInValue(dimension, i)) {
				return values[i].getStringValue(dimension);
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}			
		}
		throw new ArrayIndexOutOfBoundsException();
	}
	
	public void setStringValue(int dimension, String val) {
		for(int i = 0; i < values.length; i++) {				
			if (dimensionInValue(dimension, i)) {
			    Value oldValue = values[i].createCopy();
			    values[i].setStringValue(dimension, val);
			    if (! values[i].equals(oldValue)) {
			        kbView.tupleChanged(this, i, oldValue);
			    }
				return;
			} else { // We just jump over this value
				dimension -= values[i].getDimensions();				
			}		
		}
		throw new ArrayIndexOutOfBoundsException();		
	}

	/*-------------------------------------------------------------------
	 * Object methods
	 *-------------------------------------------------------------------*/
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		for(int i = 0; i < values.length; i++) {
			if (i > 0) { 
				buf.append(",");
			}
			// Concatenating with an empty string prints null entries as "null" rather than
			// failing.
			buf.append("" + values[i]);
		}
		buf.append("]");
		return buf.toString();
	}	
}
