package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

import java.util.HashMap;

/**
 * The ProxyKnowledgeBase represents a <code>KnowledgeBaseView</code> that
 * has no data, but makes another <code>KnowledgeBaseView</code> to display its
 * data for it. The real view can be replaced at any time with
 * <code>setRealView</code>.
 * 
 * Access: Public
 */
public class ProxyKnowledgeBaseView extends AbstractKnowledgeBaseView
{
	/**
	 * Starts on the shared empty view so that calls before setRealView have a target.
	 */
	private KnowledgeBaseView realView = EmptyKnowledgeBaseView.instance;
	private HashMap real2proxy = new HashMap();
	private HashMap proxy2real = new HashMap();

	/**
	 * Constructs a new proxy with no particular real view object yet attached to
	 * it. The proxy view shall remain blank until a real view has been set for
	 * it.
	 */	
	public ProxyKnowledgeBaseView(Variable[] variables)
	{
		super(variables);
	}

	/**
	 * Constructs a new proxy with no particular real view object yet attached to
	 * it. The proxy view shall remain blank until a real view has been set for
	 * it.
	 */
	public ProxyKnowledgeBaseView(Variable[] variables, ValueDomain[] domains)
	{
		super(variables, domains);
	}

	/**
	 * 
	 * @param newRealView the new real view for this view
	 */
	public void setRealView(KnowledgeBaseView newRealView)
	{
		if(realView != null)
		{
			// Detaching first stops the old view's events from reaching this view's mirrors.
			realView.removeListener(realViewListener);
		}
		// TODO: Send notification that the entire dataset has been cleared, this
		// could be minding at various levels of interst.
		removeTuples();
		clearBindings();
		// newRealView must be non-null; it receives the listener at once.
		realView = newRealView;
		realView.addListener(realViewListener);
	}
	
	@Override
	public boolean isColumnEditable(int column)
	{
	    return realView.isColumnEditable(column);
	}
	
	@Override
	public void requestChange(Tuple tuple, int index, Value newValue)
	{
	    // Translates the proxy tuple to its real tuple; an unbound tuple is passed on as null.
	    realView.requestChange(getRealTuple(tuple), index, newValue);
	}
	
	@Override
	public void freeze()
	{
		// Freezes the real view itself, not just this proxy.
		realView.freeze();		
	}
	
	/**
	 * Mirrors the tuples of the real view into this view as they are added,
	 * removed and changed.
	 */
	private KnowledgeBaseViewListener realViewListener = new KnowledgeBaseViewListener()
	{
		@Override
		public void tupleAdded(KnowledgeBaseView kbView, Tuple tuple)
		{
            // A fresh value array keeps the proxy tuple from sharing storage with the real tuple.
            Tuple t = addTuple(copyValues(tuple), true);
			bindTuples(tuple, t);
		}
		
		@Override
		public void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple)
		{
			// The binding is dropped in both maps before the proxy tuple is removed.
			Tuple t = removeProxyTuple(tuple);
			removeTuple(t);
		}
		
		@Override
		public void tupleChanged(KnowledgeBaseView kbView, Tuple tuple, Value[] oldValues)
		{
			TupleImp t = (TupleImp)getProxyTuple(tuple);
			t.setInternalValues(copyValues(tuple));
		}
	};

	/* Privates to bind up real tuples with proxy tuples */
	
	private synchronized void bindTuples(Tuple real, Tuple proxy)
	{
		real2proxy.put(real, proxy);
		proxy2real.put(proxy, real);
	}
	
	private synchronized Tuple getProxyTuple(Tuple realTuple)
	{
		return (Tuple)real2proxy.get(realTuple);
	}

	private synchronized Tuple getRealTuple(Tuple proxyTuple)
	{
		return (Tuple)proxy2real.get(proxyTuple);
	}
	
	private synchronized Tuple removeProxyTuple(Tuple realTuple)
	{
		Tuple proxy = (Tuple)real2proxy.remove(realTuple);
		proxy2real.remove(proxy);
		return proxy;
	}
	
	private synchronized void clearBindings()
	{
		real2proxy.clear();
		proxy2real.clear();
	}
	
	/**
	 * Copies the values of the tuple to a new array to avoid referential problems
	 * in internal consistency of tuples.
	 */
	private Value[] copyValues(Tuple tuple)
	{
		Value[] values = new Value[tuple.size()];
		for(int i = 0; i < values.length; i++)
			values[i] = tuple.getValue(i);
		return values;
	}
}
