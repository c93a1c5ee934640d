/*
 * Keeps a one-column view with one tuple per distinct value found in the local domain of a root
 * group or of any group reachable through its subgroups. The constructor walks the subgroup tree
 * breadth-first and then registers a listener on the grouping, so later group and value changes
 * add or remove tuples with notification. Each value counts the groups it was added through, while
 * addedGroupValues records each (group, value) pair so a repeated add or remove for the same pair
 * is ignored. A tuple goes away only when its count reaches zero, and all bookkeeping is done
 * while holding the lock on the groups set.
 */
package com.sellenia.knowledgebase.view;

import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.AbstractValueGroupingListener;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.monitor.Spy;
import com.sellenia.util.collections.ObjectPair;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * View containing the values of a value group and all of its subgroups.
 */
public class ValueGroupView extends AbstractKnowledgeBaseView {
	/**
	 * Reference count for one visible value; for example, a value in groups A and B has count 2,
	 * and removing it from A leaves 1, so its tuple stays.
	 */
	static class ValueEntry {
		int count; // number of groups in which the value is present
		Tuple tuple; // the corresponding key tuple in this view
		ValueEntry(Tuple tuple) {
			this.tuple = tuple;
			this.count = 0;
		}
	}
	
	private ValueGroup rootGroup;
	private Set groups;	
	private HashMap values;			// Value -> ValueEntry
	/**
	 * Holds ObjectPair(group, value) keys so each group adds to a value's count at most once.
	 */
	private HashSet addedGroupValues = new HashSet();
	private GroupListener listener;
	public boolean debug = false;
	
	public ValueGroupView(ValueGroup group) {
		this(group, false);
	}
	
	public ValueGroupView(ValueGroup group, boolean debug) {
		// The view has a single variable, the grouping's, so every tuple holds exactly one value.
		super(new Variable[] {group.getGrouping().getVariable()});
		this.debug = debug;
		LinkedList todo = new LinkedList();
		rootGroup = group;
		groups = new HashSet();
		values = new HashMap();
		
		todo.add(rootGroup);
		while (! todo.isEmpty()) {
			ValueGroup subgroup = (ValueGroup) todo.removeFirst();
			// Groups already seen are skipped before their subgroups are queued, so a subgroup
			// shared by several parents is expanded only once.
			if (groups.contains(subgroup)) continue;
			todo.addAll(subgroup.getSubGroups());
			addGroup(subgroup, false); /* adds subgroup to groups */
		}
		if (debug) {
			printDetails();
		}
		listener = new GroupListener();
		// The listener is attached only after the initial fill, and freeze detaches it again.
		rootGroup.getGrouping().addListener(listener);
	}
	
	/** Returns false if group is already present or its domain is null */
	boolean addGroup(ValueGroup group, boolean notify) {
		Value[] groupValues;
		int i;
		synchronized(groups) {
			if (groups.contains(group)) return false;
			if (debug) printDebugInfo("VGV: addGroup(" + group.getName() + ")");
			// The group joins the set before the null-domain check, so a group without a domain
			// stays in groups even though false is returned.
			groups.add(group);
			DiscreteValueDomain groupDomain = (DiscreteValueDomain) group.getLocalDomain();
			if (groupDomain == null) {
				printDebugInfo("Domain of group " + group.getName() + " was null???");
				return false;
			}
			groupValues = groupDomain.toArray();
			i = 0;
		}
		// The domain is copied to an array under the lock; each addValue call then takes the lock
		// itself.
		for(; i < groupValues.length; i++) {
			addValue(groupValues[i], group, notify);
		}
		return true;
	}
	
	void addSubgroups(ValueGroup group, boolean notify) {
		synchronized(groups) {
			LinkedList todo = new LinkedList();
			todo.addAll(group.getSubGroups());
			while (! todo.isEmpty()) {
				ValueGroup subgroup = (ValueGroup) todo.removeFirst();
				// Descent continues only below groups that were newly added, so a subtree already
				// in the view is not walked again.
				if (addGroup(subgroup, notify)) todo.addAll(subgroup.getSubGroups());
			}
		}
	}
	
	void removeGroup(final ValueGroup group) {
		synchronized(groups) {
			if (debug) printDebugInfo("VGV: removeGroup(" + group.getName() + ")");
			// If any group still in the view lists this group as a subgroup, it is reachable
			// through another parent and its values must stay.
			Iterator iter = groups.iterator();
			while(iter.hasNext()) {
				ValueGroup g = (ValueGroup) iter.next();
				if (g.getSubGroups().contains(group)) {
					if (debug) printDebugInfo("VGV: group reached from another parent, don't remove");
					return;
				}
			}
			groups.remove(group);
			((DiscreteValueDomain) group.getLocalDomain()).forEachValue(new ValueOperation() {
				public boolean perform(Value value) {
					removeValue(value, group);
					return true;
				}
			});
			Collection subgroups = group.getSubGroups();
			if (! subgroups.isEmpty()) {
				// Subgroups are copied to an array before recursing; the nested calls take the
				// same lock again, which Java allows for the owning thread.
				Object[] gArr = subgroups.toArray();
				for(int i = 0; i < gArr.length; i++) {
					removeGroup((ValueGroup)gArr[i]);
				}
			}
		}
	}

	
	void addValue(Value value, ValueGroup group, boolean notify) {
		int spyID = Spy.enter("VGV: addValue");
		synchronized(groups) {
			ObjectPair key = new ObjectPair(group, value);
			if (addedGroupValues.contains(key)) {
				Spy.exit(spyID);
				return;
			}
			addedGroupValues.add(key);
			ValueEntry entry = (ValueEntry) values.get(value);
			if (entry == null) {
				// The first group to contribute a value creates its tuple; later groups only raise
				// the count.
				Tuple tuple = addTuple(new Value[] {value}, notify);
				entry = new ValueEntry(tuple);
				values.put(value, entry);
			}
			entry.count++;
			if (debug) {
				printDebugInfo("VGV: added(" + value + "), count=" + entry.count);
				printDetails();
			}
		}
		Spy.exit(spyID);
	}
	
	void removeValue(Value value, ValueGroup group) {
		int spyID = Spy.enter("VGV: removeValue");
		synchronized(groups) {
			ObjectPair key = new ObjectPair(group, value);
			// A pair that was never added, or was already removed, returns here so the count is
			// not lowered twice.
			if (!addedGroupValues.remove(key)) {
				Spy.exit(spyID);
				return;
			}
			ValueEntry entry = (ValueEntry) values.get(value);
			if (entry == null) {
				if (debug) {
					printDebugInfo("ValueGroupView: missing entry for value " + value + "!");
					printDetails();
				}
				Spy.exit(spyID);
				return;
			}
			// With count 2, one removal leaves 1 and keeps the tuple; the next takes it to 0,
			// which removes both the tuple and the map entry.
			if (--entry.count <= 0) {
				removeTuple(entry.tuple);
				values.remove(value);				
			}
			if (debug) {
				printDebugInfo("VGV: removed(" + value + "), count=" + entry.count);
				printDetails();
			}
		}
		Spy.exit(spyID);
	}
	
	public void printDetails() { printDetails(System.err); }
	
	public void printDetails(PrintStream out) {
		synchronized(groups) {
			out.print("Groups: ROOT[" + rootGroup + ":" + rootGroup.getLocalDomain() + "]");
			Iterator iter = groups.iterator();
			while(iter.hasNext()) {
				ValueGroup g = (ValueGroup)iter.next();
				out.print(" " + g + ":" + g.getLocalDomain());
			}
			out.println();
			out.print("Values of View " + rootGroup + ":");
			iter = values.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				Value val = (Value) e.getKey();
				ValueEntry entry = (ValueEntry) e.getValue();
				out.print(" " + val + "/" + entry.count);
			}
			out.println();
		}
	}
	
	/** Returns a snapshot of the values currently visible in view. */
	public Collection getValues() {
		synchronized(groups) {
			// Keys are copied before wrapping, so later changes to the view do not show through
			// the returned collection.
			return Collections.unmodifiableCollection(new HashSet(values.keySet()));
		}
	}
	
	/**
	 * After this the view stops following the grouping and keeps its current tuples.
	 */
	public void freeze() {
		rootGroup.getGrouping().removeListener(listener);
	}
	
	class GroupListener extends AbstractValueGroupingListener {

		public void groupCleared(ValueGroup group, ValueDomain oldDomain) {
			if (groups.contains(group)) {
				// The group is already empty at this point, so the values to drop come from the
				// old domain passed in.
				Set removed = ((DiscreteValueDomain) oldDomain).getValues();
				Iterator iter = removed.iterator();
				while(iter.hasNext()) {
					removeValue((Value)iter.next(), group);
				}
			}
		}
		
		public void subgroupAdded(ValueGroup parent, ValueGroup child) {
			if (groups.contains(parent)) {
				if (addGroup(child, true)) {
					// The child is added first, then its whole subtree, each with notification.
					addSubgroups(child, true);
				}
			}
		}

		public void subgroupRemoved(ValueGroup parent, ValueGroup child) {
			if (groups.contains(parent) && groups.contains(child)) {
				removeGroup(child);
			}
		}

		public void subgroupMoved(ValueGroup oldParent, ValueGroup newParent,
				ValueGroup movedGroup) {
			boolean oldIn = groups.contains(oldParent);
			boolean newIn = groups.contains(newParent);
			// A move between two parents that are both in the view leaves the set of reachable
			// values unchanged.
			if (oldIn && newIn) return;
			if (oldIn) {
				removeGroup(movedGroup);
			} else if (newIn) {
				if (addGroup(movedGroup, true)) {
					addSubgroups(movedGroup, true);
				}
			}
		}

		public void valueAdded(ValueGroup group, DiscreteValue value) {
			if (groups.contains(group)) {
				addValue(value, group, true);
			}
		}

		public void valueRemoved(ValueGroup group, DiscreteValue value) {
			if (groups.contains(group)) {
				removeValue(value, group);
			}
		}

		public void valueMoved(ValueGroup fromGroup, ValueGroup toGroup,
				DiscreteValue value) {
			boolean oldIn = groups.contains(fromGroup);
			boolean newIn = groups.contains(toGroup);
			// Adding before removing means a value staying inside the view goes from count 1 to 2
			// and back to 1, so its tuple is never removed and recreated.
			if (newIn) {
				addValue(value, toGroup, true);
			}
			if (oldIn) {
				removeValue(value, fromGroup);
			}
		}

	}
	
	private void printDebugInfo(String s) {
		System.err.println(s);
	}
}
