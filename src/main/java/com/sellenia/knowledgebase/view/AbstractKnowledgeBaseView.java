/*
 * Keeps an ordered list of tuples over an array of variables and tells registered listeners when
 * tuples are added, removed or changed. Each mutation either notifies listeners at once or, when
 * the synchronizer agrees to call back at the end of its outermost block, only records per-tuple
 * counts in a change map. synchronizedBlockEnded later sorts those entries by the order in which
 * tuples were first touched, and applyChanges delivers their net effect inside a new synchronized
 * block. The tuple list is guarded by locking on the list itself, the change map by its own
 * monitor, and the delay flag by syncLock.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.TupleOperation;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.util.TupleComparator;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.UniqueValue;
import com.sellenia.monitor.Spy;
import com.sellenia.monitor.WatchDog;
import com.sellenia.synchronize.Synchronized;
import com.sellenia.synchronize.Synchronizer;
import com.sellenia.util.collections.ConcurrentlyModifiableCollection;
import com.sellenia.util.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.Closure;

public abstract class AbstractKnowledgeBaseView implements KnowledgeBaseView,
															Synchronized {
	/**
	 * Column order of every tuple: position i here is the index passed to Tuple.getValue(i) and
	 * returned by getVariableIndex.
	 */
	protected Variable[] variables;

	protected ValueDomain[] domains; // May be null

	/**
	 * Listeners that receive callbacks from the three fire methods through forEachElement.
	 */
	private ConcurrentlyModifiableCollection listeners = new ConcurrentlyModifiableCollection();

	/**
	 * Guarded by synchronizing on the list itself; getTuples hands out this same list.
	 */
	protected LinkedList tuples = new LinkedList();

	protected Synchronizer synchronizer;

	/**
	 * Accumulates what happened to one tuple while delivery is delayed. The order number is the
	 * change map's size when the entry was created, so sorting replays tuples in the order they
	 * were first touched.
	 */
	static class TupleChangeEntry implements Comparable {

		private Tuple tuple;

		private int orderNumber = 0;

		private Value[] oldValues = null;

		private int addCount = 0;

		private int changeCount = 0;

		private int removeCount = 0;

		TupleChangeEntry(Tuple tuple, int orderNumber) {
			this.tuple = tuple;
			this.orderNumber = orderNumber;
		}

		/**
		 * Per index, the first non-null old value recorded is kept. Example: index 1 goes A to B,
		 * then B to C; the first call stores A, and the second sees A already set and ignores B,
		 * so listeners get the value from before the batch. Passing null resets the stored array
		 * to null.
		 */
		void setChanged(Value[] oldies) {
			if (oldValues == null || oldies == null) {
				oldValues = oldies;
			} else if (oldies != null) {
				for (int i = 0; i < oldies.length; i++)
					if (oldies[i] != null && oldValues[i] == null)
						oldValues[i] = oldies[i];
			}
			changeCount++;
		}

		void setAdded() {
			addCount++;
		}

		void setRemoved() {
			removeCount++;
		}

		/**
		 * Ascending by first-touch order; both numbers are non-negative map sizes.
		 */
		public int compareTo(Object o) {
			return orderNumber - ((TupleChangeEntry) o).orderNumber;
		}

	}

	/**
	 * Keyed by tuple, so it depends on Tuple's equals and hashCode; cleared after each delivered
	 * batch.
	 */
	private HashMap changes = new HashMap();

	/**
	 * Scratch list that is filled, sorted and emptied on each delivery.
	 */
	private ArrayList orderedChanges = new ArrayList();

	/**
	 * True from a successful registration with the synchronizer until the block-end callback.
	 */
	private boolean isDelayed = false;

	private Object syncLock = new Object();

	/**
	 * The lookup and insert share one lock, so two threads cannot create separate entries for the
	 * same tuple. Order numbers restart at 0 in every batch because the map is cleared.
	 */
	private TupleChangeEntry getChangeEntry(Tuple tuple) {
		TupleChangeEntry e = null;
		synchronized (changes) {
			e = (TupleChangeEntry) changes.get(tuple);
			if (e == null) {
				e = new TupleChangeEntry(tuple, changes.size());
				changes.put(tuple, e);
			}
		}
		return e;
	}

	public AbstractKnowledgeBaseView(Variable[] variables) {
		this(variables, null);
	}

	public AbstractKnowledgeBaseView(Variable[] variables, ValueDomain[] domains) {
		this.variables = variables;
		this.domains = domains;
		// Counts live views; finalize decrements the same counter.
		viewCountWatch.updateValue(1);
	}
	static WatchDog viewCountWatch = new WatchDog("KB: views", 0,	10, 10, 2000);

	public void finalize() {
		viewCountWatch.updateValue(-1);
	}
	
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	public void setVariables(Variable[] variables) {
		this.variables = variables;
	}

	public Variable[] getVariables() {
		return variables;
	}

	public void setValueDomains(ValueDomain[] domains) {
		this.domains = domains;
	}

	public ValueDomain[] getValueDomains() {
		return domains;
	}

	/**
	 * Linear scan by equals; returns the first match, or -1.
	 */
	public int getVariableIndex(Variable variable) {
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].equals(variable)) {
				return i;
			}
		}
		return -1;
	}

	public Variable getVariable(String name) {
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].getName().equals(name)) {
				return variables[i];
			}
		}
		return null;
	}

	/**
	 * The index is checked against the variables array, so the domains array must be at least as
	 * long when it is present.
	 */
	public ValueDomain getValueDomain(int index) {
		if (index < 0 || index >= variables.length) {
			throw new IllegalArgumentException("Index out of bounds (" + index
					+ ")");
		}
		return domains != null ? domains[index] : null;
	}

	/**
	 * Builds a fresh domain from the variable and includes each current tuple's value at this
	 * index. The domain must be discrete, and each of those values must be a DiscreteValue or the
	 * cast fails.
	 */
	public ValueDomain getTupleValueDomain(int index) {
		ValueDomain domain = variables[index].createDomain();
		if(!(domain instanceof DiscreteValueDomain)) {
			throw new UnsupportedOperationException("Only discrete value domains supported");
		}
		synchronized (tuples) {
			for (Iterator iter = tuples.iterator(); iter.hasNext();) {
				Tuple tuple = (Tuple) iter.next();
				Value value = tuple.getValue(index);
				((DiscreteValueDomain)domain).include((DiscreteValue)value);
			}
		}
		return domain;
	}

	/**
	 * Only the changed slot is filled. Example: with 3 variables and index 1 the array is [null,
	 * old, null], so setChanged merges just that slot.
	 */
	void tupleChanged(Tuple tuple, int index, Value oldValue) {
		Value[] oldies = new Value[variables.length];
		oldies[index] = oldValue;
		tupleChanged(tuple, oldies);
	}

	/**
	 * Registers with the synchronizer at most once per batch. Returns false when there is no
	 * synchronizer or it does not accept the request, and the caller then notifies at once.
	 */
	boolean delayChange() {
		synchronized (syncLock) {
			if (!isDelayed) {
				if (synchronizer != null) {
					if (synchronizer.notifyWhenOutermostBlockEnds(this)) {
						isDelayed = true;
					}
				}
			}
			return isDelayed;
		}
	}

	/**
	 * The flag is cleared first, so changes made while this batch is being delivered start a new
	 * registration and a new batch.
	 */
	public void synchronizedBlockEnded(Synchronizer synchronizer, int level) {
		final int spyID = Spy.enter("AbstractKBView.blockEnded");
		boolean deliverChanges = false;
		synchronized (syncLock) {
			if (isDelayed) {
				deliverChanges = true;
				isDelayed = false;
			}
		}
		if (deliverChanges) {
			// The entries are moved out and the map is cleared under its lock, so changes that
			// arrive during delivery go into an empty map.
			synchronized (changes) {
				orderedChanges.addAll(changes.values());
				changes.clear();
			}
			Collections.sort(orderedChanges);
			applyChanges(orderedChanges);
			orderedChanges.clear();
		}
		Spy.exit(spyID);
	}

	/**
	 * Net effect per tuple: more removes than adds gives tupleRemoved. Equal non-zero adds and
	 * removes give nothing, changes included (for example, added, changed, then removed). More
	 * adds give tupleAdded, followed by tupleChanged if the tuple was changed. With no adds or
	 * removes, only tupleChanged fires. The begin/end pair lets listener-triggered mutations be
	 * delayed into a later batch.
	 */
	void applyChanges(ArrayList appliedChanges) {
		final int spyID = Spy.enter("AbstractKBView.applyChanges");
		// Called when synchronized block ends:
		if (synchronizer != null) {
			synchronizer.beginSynchronizedBlock();
		}
		for (int i = 0; i < appliedChanges.size(); i++) {
			TupleChangeEntry entry = (TupleChangeEntry) appliedChanges.get(i);
			Tuple tuple = entry.tuple;
			if (entry.removeCount > entry.addCount) {
				fireTupleRemoved(tuple);
			} else {
				if (entry.addCount > 0) {
					if (entry.addCount == entry.removeCount) {
						continue;
					} else {
						fireTupleAdded(tuple);
					}
				}
				if (entry.changeCount > 0) {
					fireTupleChanged(tuple, entry.oldValues);
				}
			}
		}
		if (synchronizer != null) {
			synchronizer.endSynchronizedBlock();
		}
		Spy.exit(spyID);
	}

	protected void tupleChanged(Tuple tuple, Value[] oldValues) {
		final int spyID = Spy.enter("AbstractKBView.tupleChanged");
		if (delayChange()) {
			synchronized (changes) {
				getChangeEntry(tuple).setChanged(oldValues);
			}
		} else {
			if (!isDelayed) { // Needed?
				fireTupleChanged(tuple, oldValues);
			}
		}
		Spy.exit(spyID);
	}

	protected TupleImp addTuple(Value[] values, boolean notify) {
		final TupleImp tuple = new TupleImp(values, this);
		return addTuple(tuple, notify);
	}

	protected TupleImp addTuple(Value[] values, Comparator comparator,
								boolean notify) {
		final TupleImp tuple = new TupleImp(values, this);
		return addTuple(tuple, comparator, notify);
	}

	/**
	 * Appends at the end. With notify false, no listener hears of the tuple, either now or in a
	 * delayed batch.
	 */
	protected TupleImp addTuple(TupleImp tuple, boolean notify) {
		final int spyID = Spy.enter("AbstractKBView.addTuple");
		synchronized (tuples) {
			tuples.add(tuple);
		}
		if (notify) {
			if (delayChange()) {
				synchronized (changes) {
					getChangeEntry(tuple).setAdded();
				}				
			} else {
				fireTupleAdded(tuple);
			}
		}
		Spy.exit(spyID);
		return tuple;
	}

	/**
	 * Scans backwards for the last tuple that compares less than or equal to the new one, and
	 * next() steps back over it so add inserts after it. Example: [1,3,5] with 4 stops at 3 and
	 * gives [1,3,4,5]. With 0 the scan reaches the front and gives [0,1,3,5]. Equal tuples keep
	 * their insertion order.
	 */
	protected TupleImp addTuple(TupleImp tuple, Comparator comparator,
								boolean notify) {
		final int spyID = Spy.enter("AbstractKBView.addTuple");
		synchronized (tuples) {
			if (tuples.size() > 0) {
				final ListIterator iter = tuples.listIterator(tuples.size());
				while (iter.hasPrevious()) {
					Tuple prev = (Tuple) iter.previous();
					if (comparator.compare(prev, tuple) <= 0) {
						iter.next();
						break;
					}
				}
				iter.add(tuple);
			} else {
				tuples.add(tuple);
			}
		}
		if (notify) {
			if (delayChange()) {
				synchronized (changes) {
					getChangeEntry(tuple).setAdded();
				}
			} else {
				fireTupleAdded(tuple);
			}
		}
		Spy.exit(spyID);
		return tuple;
	}

	/**
	 * Snapshots and clears the list under the lock, then notifies outside it, so listeners run
	 * without holding the tuple lock.
	 */
	public void removeTuples() {
		final int spyID = Spy.enter("AbstractKBView.removeTuples");
		LinkedList oldTuples;
		synchronized (tuples) {
			oldTuples = new LinkedList(tuples);
			tuples.clear();
		}
		if (delayChange()) {
			synchronized (changes) {
				for (Iterator iter = oldTuples.iterator(); iter.hasNext();) {
					Tuple tuple = (Tuple) iter.next();
					getChangeEntry(tuple).setRemoved();
				}
			}
		} else {
			for (Iterator iter = oldTuples.iterator(); iter.hasNext();) {
				final Tuple tuple = (Tuple) iter.next();
				fireTupleRemoved(tuple);
			}
		}
		Spy.exit(spyID);
	}

	/**
	 * Notifies only if equals-based removal actually found the tuple.
	 */
	public void removeTuple(Tuple tuple) {
		final int spyID = Spy.enter("AbstractKBView.removeTuple");
		boolean changed = false;
		synchronized (tuples) {
			changed = tuples.remove(tuple);
		}
		if (changed) {
			if (delayChange()) {
				synchronized (changes) {
					getChangeEntry(tuple).setRemoved();
				}
			} else {
				fireTupleRemoved(tuple);
			}
		}
		Spy.exit(spyID);
	}

	/**
	 * Collects matches under the lock, then removes each through removeTuple, so the list is not
	 * modified while it is being iterated. A tuple that disappears between the two phases is
	 * skipped, because its removal returns false.
	 */
	public void removeTuples(Filter filter) {
		final int spyID = Spy.enter("AbstractKBView.removeTuples(Filter)");
		LinkedList removed = new LinkedList();
		synchronized (tuples) {
			for (Iterator iter = tuples.iterator(); iter.hasNext();) {
				Tuple tuple = (Tuple) iter.next();
				if (filter.accept(tuple)) {
					removed.add(tuple);
				}
			}
		}
		if (!removed.isEmpty()) {
			for (Iterator iter = removed.iterator(); iter.hasNext();) {
				Tuple tuple = (Tuple) iter.next();
				removeTuple(tuple);
			}
		}
		Spy.exit(spyID);
	}

	/**
	 * Reorders in place without notifying listeners.
	 */
	public void sortTuples(Comparator comparator) {
		synchronized (tuples) {
			Collections.sort(tuples, comparator);
		}
	}

	public void sort(int index) {
		sortTuples(new TupleComparator(index));
	}

	/**
	 * The live list; iterate it while synchronized on it, as the methods here do.
	 */
	public List getTuples() {
		return tuples;
	}

	/**
	 * Holds the tuple lock for the whole walk. Returns false as soon as op returns false, and true
	 * after visiting every tuple, including when there are none.
	 */
	public boolean forEachTuple(TupleOperation op) {
		final int spyID = Spy.enter("AbstractKBView.forEachTuple", op.getClass().getName());
		boolean all = true;
		try {
			synchronized (tuples) {
				for (Iterator iter = tuples.iterator(); iter.hasNext();) {
					Tuple tuple = (Tuple) iter.next();
					boolean more = op.perform(tuple);
					if (!more) {
						all = false;
						break;
					}
				}
			}
		} finally {
			Spy.exit(spyID);
		}
		return all;
	}

	/**
	 * Compares only the first values.length positions with equals and returns the first tuple in
	 * list order that matches; an empty values array matches the first tuple.
	 */
	public Tuple findTuple(Value[] values) {
		synchronized (tuples) {
			for (Iterator iter = tuples.iterator(); iter.hasNext();) {
				Tuple tuple = (Tuple) iter.next();
				boolean match = true;
				for (int i = 0; i < values.length; i++) {
					if (!tuple.getValue(i).equals(values[i])) {
						match = false;
						break;
					}
				}
				if (match) {
					return tuple;
				}
			}
		}
		return null;
	}

	public int size() {
		return tuples.size();
	}

	/**
	 * Defaults for read-only views; subclasses override these three.
	 */
	public boolean isColumnEditable(int index) {
		return false;
	}

	public void requestChange(Tuple tuple, int index, Value newValue) {
	}

	protected UniqueValue getUniqueValue(Tuple tuple, int index) {
		return null;
	}

	/**
	 * Replays every existing tuple as tupleAdded and registers the listener, both under the tuple
	 * lock, so no addTuple can insert between the replay and the registration.
	 */
	public void addListener(KnowledgeBaseViewListener listener) {
		synchronized (tuples) {
			for (Iterator iter = tuples.iterator(); iter.hasNext();) {
				Tuple tuple = (Tuple) iter.next();
				listener.tupleAdded(this, tuple);
			}
			listeners.add(listener);
		}
	}

	/**
	 * Registers without replaying existing tuples or taking the tuple lock.
	 */
	public void addListenerUnsafe(KnowledgeBaseViewListener listener) {
		listeners.add(listener);
	}

	public void removeListener(KnowledgeBaseViewListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Each listener runs in its own try block, so an exception is printed and the remaining
	 * listeners are still called.
	 */
	protected void fireTupleAdded(final Tuple tuple) {
		listeners.forEachElement(new Closure() {

			public void execute(Object obj) {
				try {
					KnowledgeBaseViewListener listener = (KnowledgeBaseViewListener) obj;
					final int spyId = Spy.enter("AbstractKBView.tupleAdded", listener.getClass().getName());
					listener.tupleAdded(AbstractKnowledgeBaseView.this, tuple);
					Spy.exit(spyId);
				} catch (Exception e) {						
					e.printStackTrace();
				}
			}

		});
	}

	protected void fireTupleRemoved(final Tuple tuple) {
		listeners.forEachElement(new Closure() {

			public void execute(Object obj) {
				try {
					KnowledgeBaseViewListener listener = (KnowledgeBaseViewListener) obj;
					final int spyId = Spy.enter("AbstractKBView.tupleRemoved", listener.getClass().getName());
					listener.tupleRemoved(AbstractKnowledgeBaseView.this, tuple);
					Spy.exit(spyId);
				} catch (Exception e) {						
					e.printStackTrace();
				}
			}

		});
	}

	protected void fireTupleChanged(final Tuple tuple, final Value[] oldValues) {
		listeners.forEachElement(new Closure() {

			public void execute(Object obj) {
				try {
					KnowledgeBaseViewListener listener = (KnowledgeBaseViewListener) obj;
					final int spyId = Spy.enter("AbstractKBView.tupleChanged", listener.getClass().getName());
					listener.tupleChanged(AbstractKnowledgeBaseView.this, tuple, oldValues);
					Spy.exit(spyId);
				} catch (Exception e) {						
					e.printStackTrace();
				}
			}

		});

	}

}
