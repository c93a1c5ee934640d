package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueFactory;
import com.sellenia.knowledgebase.ValueFactoryListener;

/**
 * A column with a non-null factory is read from that factory on every getValue, falling back to
 * the last stored value when the factory returns null.
 */
public class OnDemandTuple extends TupleImp
{
	private ValueFactory[] factories;
	
	public OnDemandTuple(AbstractKnowledgeBaseView kbView,
											 Value values[], 
											 ValueFactory[] factories)
	{
	    super(values, kbView);
		this.factories = factories;
		
		// If any of the value factories generates values that are significantly
		// different (such as equals is not true) from the original values passed
		// into the constructor as input, we should fire off notifications. 
		// 
		// It is possible that the value factory was already initialized meaning
		// that on-demand listener will not fire the initial first time, but after
		// the listener has been attached.
		
		for(int i = 0; i < factories.length; i++)
			if(factories[i] != null)
				factories[i].addListener(new TupleValueListener(i));
	}

	@Override
	public Value getValue(int index)
	{
		// TODO: Revisit, change static interface to use getValue(int)?
		if(factories[index] != null)
		{
			Value created = factories[index].createValue();
			if(created != null)
				values[index] = created;
		}
	    return values[index];
	}

    class TupleValueListener implements ValueFactoryListener
    {
        private int index;
        
        public TupleValueListener(int index)
        {
            this.index = index;
        }
        
        @Override
        public void newValueAvailable(ValueFactory factory)
        {
            // Only reports which column changed; the new value is fetched on the next getValue.
            fireValueChanged(index);
        }
    }
}
