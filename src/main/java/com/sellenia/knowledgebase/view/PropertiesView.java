package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.PropertyListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.knowledgebase.value.UnknownValue;
import com.sellenia.knowledgebase.variable.UniqueVariable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

/**
 * An eager view that includes all, or a portion <sup>(1)</sup> 
 * of the properties related to a set of resources that
 * have a particular type. The view is initalized with all of the properties that
 * interest the client. Variables included in this view require by default that a
 * corresponding property to the resource exists. For example, if an AddressBook
 * resource lacks for an IPAddress property and the IPAddress type is included in
 * the view, the resource is not included into the view presentation. Default 
 * behavior is to post updates using propertyAdded, propertyChanged, and 
 * propertyRemoved methods.
 *
 * (1) If some of the variables are marked as mandatory, the properties that
 *     correspond just with those variables are necessary.
 */
public class PropertiesView extends AbstractKnowledgeBaseView
	implements PropertyListener
{
	/**
	 * The actual database. While listening, no other data structure is used to
	 * keep a database copy. This is kept regardless whether any listeners exist
	 * to the view, until the view is frozen.
	 */
	private KnowledgeBase kb;
		
	/**
	 * The static datatypes of the variables in this view. If a type is null, it
	 * is not limited. If it is non-null, it must be checked for every property.
	 */
	private ValueDomain[] valueDomains;
	
	/**
	 * Defines the set of mandatory values. Given a tuple construction the mandatory
	 * value has to pass <code>valueDomain</code> test. If the value is not found
	 * in <i>under construction</i> phase (resulting from initialize or any of
	 * the property listeners) and in this set it is set (bit = true), we don't
	 * insert the tuple.
	 */
	private boolean[] mandatory;
	
	/** Map from unique to tuple and vice versa. **/
    private HashMap uniqueTupleMap = new HashMap();
	/**
	 * Kept in step with uniqueTupleMap: every insertion and removal touches both maps.
	 */
	private Map tupleUniqueMap = new HashMap();
	
	public PropertiesView(KnowledgeBase kb,
						   				 FactDomain domain,
						   				 Variable[] viewedVariables,
						   				 boolean[] mandatory,
						   				 Comparator comparator)
	{
		super(viewedVariables);
		this.kb = kb;
		this.mandatory = mandatory;
		// Same length as viewedVariables. With a null domain every entry stays null and no column
		// is restricted.
		valueDomains = new ValueDomain[viewedVariables.length];
		// Accommodate empty list without losing all tuples.
		if(domain != null)
		{
			for(int i = 0; i < valueDomains.length; i++)
				valueDomains[i] = domain.getValueDomain(viewedVariables[i]);
		}
		setValueDomains(valueDomains);
		
		// Create internal consistency and add all the tuples that are in there 
		// at the time of initialization of this operation. The operation has to
		// be performed by each view separately since each view normally stores
		// data in a different format. Both variables must already be initialized.
        initialize();
		
		if(comparator != null)
			sortTuples(comparator);
		
		// Start listening to changes in the underlying database.
		kb.addPropertyListener(this);
	}

	/**
	 * Iterates over all unique values in the knowledge base and creates tuples
	 * as required.
	 */
	private void initialize()
	{
		kb.forEachUnique(new ValueOperation()
		{
			@Override
			public boolean perform(Value value)
			{
				makeTuple((UniqueValue)value, true);
				return true;
			}
		});
	}

	/**
	 * The makeTuple method is ran with <code>UniqueValue</code>s during
	 * <code>initialize</code>. It checks the possible validity of the
	 * <code>UniqueValue</code> and conditionally it is added to 
	 * the set of tuples. 
	 * 
	 * TODO: A null value in a non-mandatory cell results either in a null cell
	 * or "Any" value cell.
	 */
	private boolean makeTuple(UniqueValue unique, boolean notify)
	{
		boolean ok = true;
		Value[] values = new Value[variables.length];
		for(int i = 0; i < values.length; i++)
		{
			// If a mandatory property is null or a value is outside its domain,
			// no tuple is made.
			values[i] = kb.getProperty(unique, variables[i]);
			// A null mandatory array makes every variable mandatory. A null in a non-mandatory
			// column still goes through the domain check, so that domain must accept null for the
			// tuple to be made.
			if((values[i] == null && (mandatory == null || mandatory[i])) ||
				 (valueDomains[i] != null && !valueDomains[i].includes(values[i])))
			{
				ok = false;
				break;
			}						
			if(values[i] == null)
			{
				// TODO: Hack, use empty? Pick up reports.
				values[i] = new UnknownValue(1);
			}
		}
		if(ok)
		{		
			Tuple tuple = addTuple(values, notify);
			// Both directions are recorded so that requestChange can find the unique from a tuple.
			uniqueTupleMap.put(unique, tuple);
			tupleUniqueMap.put(tuple, unique);
		}
		return ok;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.PropertyListener#propertyAdded(com.sellenia.knowledgebase.value.UniqueValue, com.sellenia.knowledgebase.Variable, com.sellenia.knowledgebase.Value)
	 */
	@Override
	public void propertyAdded(
		UniqueValue unique, Variable variable, Value value)
	{
		// Don't react if variable is not available to us.
		if(kb == null)
			return;
		// Properties of variables outside this view are ignored.
		int index = getVariableIndex(variable);
		if(index < 0)
			return;
	
		// Update the existing tuple or try to make a new one.
		TupleImp tuple = (TupleImp)uniqueTupleMap.get(unique);
		// Without a tuple the whole tuple is rebuilt from the knowledge base, which now includes
		// the added property.
		if(tuple != null)
			updateTuple(tuple, unique, index, value);
		else
			makeTuple(unique, true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.PropertyListener#propertyChanged(com.sellenia.knowledgebase.value.UniqueValue, com.sellenia.knowledgebase.Variable, com.sellenia.knowledgebase.Value, com.sellenia.knowledgebase.Value)
	 */
	@Override
	public void propertyChanged(
		UniqueValue unique, Variable variable, Value oldValue, Value newValue)
	{
		// Don't react if variable is not available to us.
		if(kb == null)
			return;
		int index = getVariableIndex(variable);
		if(index < 0)
			return;

		// A new tuple is made only if the new value falls in a restricted domain.
		TupleImp tuple = (TupleImp)uniqueTupleMap.get(unique);
		if(tuple == null)
		{		
			// A unique without a tuple is retried only when the changed variable has a domain that
			// accepts the new value.
			if(valueDomains[index] != null && valueDomains[index].includes(newValue))
				makeTuple(unique, true);
		}
		else
		{
		    updateTuple(tuple, unique, index, newValue);
		}		
	}

	/**
	 * A value outside the column's domain drops the tuple and both map entries; otherwise the cell
	 * is set in place.
	 */
	void updateTuple(TupleImp tuple, UniqueValue unique, 
	                         int index, Value newValue)
	{
        if(valueDomains[index] != null && !valueDomains[index].includes(newValue))
        {
            removeTuple(tuple);
            uniqueTupleMap.remove(unique);
            tupleUniqueMap.remove(tuple);
        }
        else
        {
            tuple.setInternalValue(index, newValue);
        }        
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.PropertyListener#propertyRemoved(com.sellenia.knowledgebase.value.UniqueValue, com.sellenia.knowledgebase.Variable, com.sellenia.knowledgebase.Value)
	 */
	@Override
	public void propertyRemoved(
		UniqueValue unique, Variable variable, Value oldValue)
	{
		// Don't react if variable is not available to us.
		if(kb == null)
			return;
		TupleImp tuple = (TupleImp)uniqueTupleMap.get(unique);
		if(tuple == null)
			return;
		int index = getVariableIndex(variable);
		if(index >= 0)
		{
			// Losing a mandatory property drops the tuple; an optional one becomes UnknownValue(1)
			// as in makeTuple.
			if(mandatory == null || mandatory[index])
			{
				removeTuple(tuple);
				uniqueTupleMap.remove(unique);
				tupleUniqueMap.remove(tuple);
			}
			else
			{
			    // TODO: Hack, use empty?
				tuple.setInternalValue(index, new UnknownValue(1));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sellenia.knowledgebase.KnowledgeBaseView#freeze()
	 */
	@Override
	public void freeze()
	{
		kb.removePropertyListener(this);
		// With kb null the property listener methods return at once.
		kb = null;
	}

	@Override
	public void requestChange(Tuple tuple, int index, Value newValue)
	{
		Variable v = variables[index];
		UniqueValue uniqueValue = getUniqueValue(tuple);
		// A tuple not made by this view has no unique, and the change is ignored.
		if(uniqueValue != null)
		{
		    Value tupleValueInIndex = tuple.getValue(index);
		    
		    // A unique variable whose value is the tuple's own unique value
		    // is not set as a property.
		    boolean b = v instanceof UniqueVariable && ObjectUtils.equals(uniqueValue, tupleValueInIndex);
            if (!b)
		    {
		    	kb.setProperty(uniqueValue, v, newValue);
		    }
		}
	}

	/* (non-Javadoc)
	 * @see com.sellenia.knowledgebase.view.AbstractKnowledgeBaseView#getUniqueValue(com.sellenia.knowledgebase.Tuple)
	 */
	protected UniqueValue getUniqueValue(Tuple tuple)
	{
		return (UniqueValue) tupleUniqueMap.get(tuple);
	}
}
