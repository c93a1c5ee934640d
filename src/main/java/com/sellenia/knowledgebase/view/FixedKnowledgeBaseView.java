/*
 * Concrete view whose public single-argument addTuple adds tuples without notifying listeners, and
 * whose requestChange writes the new value straight into the tuple.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

public class FixedKnowledgeBaseView extends AbstractKnowledgeBaseView {

	 public FixedKnowledgeBaseView(Variable[] variables) {
		 this(variables, null);
	 }
	
	 public FixedKnowledgeBaseView(Variable[] variables, ValueDomain[] domains) {
		 super(variables, domains);
	 }
	
	 /**
	  * Passes notify=false, so listeners hear nothing of the new tuple.
	  */
	 public Tuple addTuple(Value[] values) {
		 return super.addTuple(values, false);
	 }
	  
	 public TupleImp addTuple(Value[] values, boolean notify) {
		 return super.addTuple(values, notify);
	 }
	  
	 /**
	  * The tuple must be a TupleImp, otherwise the cast throws ClassCastException.
	  */
	 public void requestChange(Tuple tuple, int index, Value newValue) {
		 ((TupleImp)tuple).setInternalValue(index, newValue);
	 }
	  
	 public void freeze() {
	 }
}
