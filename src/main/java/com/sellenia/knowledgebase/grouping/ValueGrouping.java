package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;
import com.sellenia.util.collections.ConcurrentlyModifiableCollection;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;

/**
 * A valuegrouping groups a variable's values into a hierarchically organized
 * classification for easier handling.
 *
 */
public class ValueGrouping {
    /** The owner variable. */
    private Variable variable;

    /** Name of the grouping. */
    private String name;

    /** The responsible manager for the grouping. */
    private transient ValueGroupingManager manager;

    /** The groups of this grouping. */
    private HashMap groups;

    /** The subgroups of the group. */
    private MultiMap subgroups;

    /** The root group. */
    private ValueGroup root;

    /**
     * Listeners are not part of the saved state. Every event is delivered through forEachElement.
     */
    private transient ConcurrentlyModifiableCollection listeners = new ConcurrentlyModifiableCollection();

    /**
     * Default empty constructor.
     */
    public ValueGrouping() {

    }

    /**
     * Creates a new grouping for the variable defined in the knowledgebase.
     * 
     * @param name the name of the grouping.
     * @param variable the variable this grouping groups.
     * @param manager the manager of this grouping.
     */
    public ValueGrouping(String name, Variable variable, ValueGroupingManager manager) {
        this();
        this.name = name;
        this.variable = variable;
        // No root exists until setRoot is called.
        root = null;
        this.manager = manager;
        groups = new HashMap();
        // Maps each parent to its collection of children. put appends a child, and remove(parent,
        // child) drops one child from that parent.
        subgroups = new MultiHashMap();
    }

    /**
     * Returns the variable of this grouping.
     * 
     * @return the variable.
     */
    public Variable getVariable() {
        return variable;
    }

    /**
     * Returns the name of the grouping.
     * 
     * @return the name of the grouping.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the manager
     * 
     * @param manager the manager of this grouping.
     */
    void setManager(ValueGroupingManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the manager of this grouping.
     * 
     * @return the manager of this grouping.
     */
    public ValueGroupingManager getManager() {
        return this.manager;
    }

    /**
     * Creates a new valuegroup and defines it in this grouping. This method
     * also fires the event.
     * 
     * @param name the name of the created group.
     */
    public ValueGroup createGroup(String name) {
        return manager.createGroup(this, name);
    }

    /**
     * Does the actual creation of a group.
     * 
     * @param name the name of the created group.
     * @return the created group.
     */
    ValueGroup doCreateGroup(String name) {
        // Groups are keyed by name. A group already stored under the same name is replaced in the
        // map without any check.
        ValueGroup group = new ValueGroup(name, this);
        // Add this group to groups-structure
        groups.put(name, group);
        fireGroupCreated(group);
        return group;
    }

    /**
     * Recreates a deleted group. This uses field values stored to the group.
     * After this, the group can be included into another group structure.
     *
     * @param group the deleted group to recreate.
     */
    public void recreateGroup(ValueGroup group) {
        manager.recreateGroup(group);
    }

    /**
     * Does the actual creation of a group form an old reference.
     * 
     * @param group the group to be created. The name of the group is taken from
     *            the group.
     */
    void doRecreateGroup(ValueGroup group) {
        // Add this group to groups-structure
        groups.put(group.getName(), group);
        // The group keeps its name and local domain from before the deletion. Its own child links
        // were dropped by doDeleteGroup, so it comes back with no subgroups.
        fireGroupCreated(group);
    }

    /**
     * Deletes a group from this grouping.
     * 
     * @param group the deleted group.
     */
    public void deleteGroup(ValueGroup group) {
        manager.deleteGroup(group);
    }

    /**
     * Does the actual deletion of a group.
     * 
     * @param group the deleted group.
     */
    void doDeleteGroup(ValueGroup group) {
        // Remove the group and its own subgroup entries
        groups.remove(group.getName());
        // Only this group's own list of children is dropped. The children themselves stay in the
        // grouping as groups.
        subgroups.remove(group);
        fireGroupDeleted(group);
    }

    /**
     * Returns a group with the specified name.
     * 
     * @param name the name of the group.
     * @return the group searched for.
     */
    public ValueGroup findGroup(String name) {
        return manager.findGroup(this, name);
    }

    /**
     * Does the actual group finding.
     * 
     * @param name the name of the group.
     * @return the found group.
     */
    ValueGroup doFindGroup(String name) {
        return (ValueGroup) groups.get(name);
    }

    /**
     * Finds the first ValueGroup containing the value.
     * 
     * @param rootGroup the group where to include the value.
     * @param value the searched value.
     * @return the first value subgroup containing the value. If not found,
     *         returns null.
     */
    public ValueGroup findGroup(ValueGroup rootGroup, Value value) {
        return manager.findGroup(rootGroup, value);
    }

    /**
     * Does the actual search for the first group containing the value.
     */
    ValueGroup doFindGroup(ValueGroup rootGroup, Value value) {
        // The search is breadth-first, starting with rootGroup itself. A shallower group holding
        // the value wins over a deeper one, even if the deeper one also holds it.
        LinkedList todo = new LinkedList();
        todo.add(rootGroup);
        // Do a breadth-first-search in the graph
        while (!todo.isEmpty()) {
            ValueGroup group = (ValueGroup) todo.removeFirst();

            // Is it a local match?
            if (group.localIncludes(value))
                return group;

            // If no local match, then need to proceed deeper
            todo.addAll(doGetSubGroups(group));
        }
        // No group found, then return null
        return null;
    }

    /**
     * Finds the parent group of the specified group, searching the tree below
     * the given root group.
     * 
     * @param rootGroup the group from where to search the parent. This can be
     *            either the root or a lesser group.
     * @param group the group whose parent is searched.
     * @return the parent group of the group, or null, if none found.
     */
    public ValueGroup findParentGroup(ValueGroup rootGroup, ValueGroup group) {
        return manager.findParentGroup(rootGroup, group);
    }

    /**
     * Does the actual search for the parent group.
     */
    ValueGroup doFindParentGroup(ValueGroup rootGroup, ValueGroup subgroup) {
        LinkedList todo = new LinkedList();
        todo.add(rootGroup);
        // Do a breadth-first-search in the graph
        while (!todo.isEmpty()) {
            ValueGroup group = (ValueGroup) todo.removeFirst();

            // Is it a local match?
            Collection subs = doGetSubGroups(group);
            // Returns the first parent found breadth-first. If several groups list the subgroup,
            // the one closest to rootGroup is returned. rootGroup itself is found only if some
            // group below it lists it.
            if (subs.contains(subgroup))
                return group;

            // If no local match, then need to proceed deeper
            todo.addAll(subs);
        }
        // No group found, then return null
        return null;
    }

    /**
     * Renames a group.
     * 
     * @param group the group to be renamed.
     * @param newName the new name of the group.
     */
    public void renameGroup(ValueGroup group, String newName) {
        manager.renameGroup(group, newName);
    }

    /**
     * Does the actual renaming.
     * 
     * @param group the group to be renamed.
     * @param newName the new name of the group.
     * @return true, if renaming succeeded.
     */
    boolean doRenameGroup(ValueGroup group, String newName) {
        // A taken name leaves everything unchanged and returns false. This includes renaming a
        // group to its current name, since that key already exists.
        if (groups.containsKey(newName)) {
            System.err.println("Group with name " + newName + " already exists!");
            return false;
        }

        String oldName = group.getName();
        // The map is keyed by name, so the old key must be removed before the name changes and the
        // new key added after.
        groups.remove(oldName);
        group.doSetName(newName);
        groups.put(newName, group);
        fireGroupRenamed(group, oldName);

        return true;
    }

    /**
     * Sets the root of the grouping.
     * 
     * @param group the root group.
     * @throws IllegalArgumentException if the group is not part of this
     *             grouping.
     */
    public void setRoot(ValueGroup group) {
        // The root must belong to this grouping. It does not have to be registered in groups.
        if (group.getGrouping() != this)
            throw new IllegalArgumentException("Different grouping");
        this.root = group;
    }

    /**
     * Returns the root group of the grouping.
     * 
     * @return the root group of the grouping.
     */
    public ValueGroup getRoot() {
        return root;
    }

    /**
     * Adds a subgroup to this grouping.
     * 
     * @param parent the "parent" group in the hierarchy.
     * @param child the "child" group to add into the hiearchy.
     */
    public void addSubGroup(ValueGroup parent, ValueGroup child) {
        manager.addSubgroup(parent, child);
    }

    /**
     * Does the actual subgroup addition.
     * 
     * @param parent the "parent" group in the hierarchy.
     * @param child the "child" group to add into the hiearchy.
     */
    void doAddSubGroup(ValueGroup parent, ValueGroup child) {
        // Both groups must belong to this grouping. The link is recorded before listeners are
        // told.
        if (parent.getGrouping() != this || child.getGrouping() != this)
            throw new IllegalArgumentException("Different grouping");

        subgroups.put(parent, child);
        fireSubgroupAdded(parent, child);
    }

    /**
     * Removes the subgroup from the parent.
     * 
     * @param parent the "parent" group in the hierarchy.
     * @param child "child" group to removing from the hierarchy.
     */
    public void removeSubGroup(ValueGroup parent, ValueGroup child) {
        manager.removeSubgroup(parent, child);
    }

    /**
     * Does the actual group removal.
     * 
     * @param parent the "parent" group in the hierarchy.
     * @param child "child" group to removing from the hierarchy.
     */
    void doRemoveSubGroup(ValueGroup parent, ValueGroup child) {
        if (parent.getGrouping() != this || child.getGrouping() != this)
            throw new IllegalArgumentException("Different grouping");

        // Once a parent's last child is removed, lookups for that parent return nothing.
        // doGetSubGroups then answers with an empty list.
        subgroups.remove(parent, child);
        fireSubgroupRemoved(parent, child);
    }

    /**
     * Returns a collection containing the subgroups of the specified groups.
     * 
     * @param parent the parent group.
     * @return the collection of subgroups.
     */
    public Collection getSubGroups(ValueGroup parent) {
        return manager.getSubgroups(parent);
    }

    /**
     * Does the actual subgroup fetching.
     * 
     * @param parent the parent group.
     * @return the collection of subgroups.
     */
    Collection doGetSubGroups(ValueGroup parent) {
        if (parent.getGrouping() != this)
            throw new IllegalArgumentException("Different grouping");
        Collection subGroupCollection = (Collection) subgroups.get(parent);
        // A parent with no children gets the immutable empty list, never null.
        return subGroupCollection != null ? subGroupCollection : Collections.EMPTY_LIST;
    }

    /**
     * Checks whether the child is subgroup of the parent. The search can be
     * infinitely recursive.
     * 
     * @param child the suspected subgroup.
     * @param parent the suspected parent.
     * @param recursive should the search be traversed further from the given
     *            parent.
     * @return true if the child is a subgroup of the parent.
     */
    public boolean isSubgroup(ValueGroup child, ValueGroup parent, boolean recursive) {
        return manager.isSubgroup(child, parent, recursive);
    }

    /**
     * Does the actual subgroup check.
     * 
     * @param child the suspected subgroup.
     * @param parent the suspected parent.
     * @param recursive should the search be traversed further from the given
     *            parent.
     * @return true if the child is a subgroup of the parent.
     */
    boolean doIsSubgroup(ValueGroup child, ValueGroup parent, boolean recursive) {
        // A group counts as its own subgroup. With recursive false, only direct children are
        // checked.
        if (parent == child)
            return true;

        // Goes through the manager via getSubGroups, unlike the other do* searches here.
        Collection children = parent.getSubGroups();
        if (children.contains(child))
            return true;
        if (!recursive)
            return false;

        Iterator iter = children.iterator();
        while (iter.hasNext())
            if (doIsSubgroup(child, (ValueGroup) iter.next(), recursive))
                return true;

        return false;
    }

    /**
     * Moves a value from one group to another group.
     * 
     * @param fromGroup the previous group.
     * @param toGroup the next group.
     * @param value the moved value.
     */
    public void moveValue(ValueGroup fromGroup, ValueGroup toGroup, DiscreteValue value) {
        manager.moveValue(fromGroup, toGroup, value);
    }

    /**
     * Does the actual value move.
     * 
     * @param fromGroup the previous group.
     * @param toGroup the next group.
     * @param value the moved value.
     */
    void doMoveValue(ValueGroup fromGroup, ValueGroup toGroup, DiscreteValue value) {
        // The per-group events are suppressed, so listeners get a single valueMoved event. The
        // value is added to toGroup even if fromGroup did not hold it.
        fromGroup.doExclude(value, false);
        toGroup.doInclude(value, false);
        fireValueMoved(fromGroup, toGroup, value);
    }

    /**
     * Moves a subgroup from one parent to another parent.
     * 
     * @param oldParent the old parent to contain the group.
     * @param newParent the new that should contain the group.
     * @param movedGroup the moved group.
     */
    public void moveSubgroup(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup) {
        manager.moveSubgroup(oldParent, newParent, movedGroup);
    }

    /**
     * Does the actual subgroup move.
     * 
     * @param oldParent the old parent to contain the group.
     * @param newParent the new that should contain the group.
     * @param movedGroup the moved group.
     */
    void doMoveSubgroup(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup) {
        // The moved group is added under newParent even if it was not listed under oldParent.
        subgroups.remove(oldParent, movedGroup);
        subgroups.put(newParent, movedGroup);
        fireSubgroupMoved(oldParent, newParent, movedGroup);
    }

    /**
     * Excludes the value from all of the groups locally, notifying the
     * listeners for each group that contained it.
     * 
     * @param value the value to exclude.
     */
    public void doExcludeValue(DiscreteValue value) {
        Iterator iter = groups.values().iterator();
        while (iter.hasNext()) {
            ValueGroup group = (ValueGroup) iter.next();
            // Only groups that held the value fire valueRemoved, because doExclude checks first.
            group.doExclude(value,true);
        }
    }

    /**
     * Returns the value domain of the given valuegroup. This domain also takes
     * into account the hierarchy.
     * 
     * @param group the group for which the domain is calculated.
     * @return the value domain of the specified valuegroup.
     */
    public ValueDomain getValueDomain(ValueGroup group) {
        return manager.getValueDomain(group);
    }

    /**
     * Does the actual fetching of the value domain.
     * 
     * @param group the group for which the domain is calculated.
     * @return the value domain of the specified valuegroup.
     */
    ValueDomain doGetValueDomain(ValueGroup group) {
        // Works on a copy, so the union never changes the group's local domain.
        ValueDomain domain = group.getLocalDomain().createCopy();

        LinkedList todo = new LinkedList();
        // In order to avoid problems of already added groups to the domain,
        // also keep track of previous groups
        HashSet done = new HashSet();
        done.add(group);
        Collection subs = doGetSubGroups(group);
        if (subs != null)
            todo.addAll(subs);
        while (!todo.isEmpty()) {
            group = (ValueGroup) todo.removeFirst();
            if (done.contains(group))
                continue;
            done.add(group);
            // union returns the combined domain, which replaces the running result.
            domain = domain.union(group.getLocalDomain());
            subs = doGetSubGroups(group);
            if (subs != null)
                todo.addAll(subs);
        }
        return domain;
    }

    /**
     * Checks whether the group contains the value within itself. The value can
     * reside in the subgroups.
     * 
     * @param group the group to check for value.
     * @param value the value to check for.
     * @return true, if the group includes the value.
     */
    public synchronized boolean doIncludes(ValueGroup group, Value value) {
        // Synchronized on this grouping. The check returns as soon as any group holds the value,
        // searching depth-first through the subgroups.
        if (group.localIncludes(value))
            return true;

        // If the group does not include the value, then all of the subgroups
        // need to be checked.
        Collection subs = doGetSubGroups(group);
        if (subs != null) {
            Iterator iter = subs.iterator();
            while (iter.hasNext())
                if (doIncludes((ValueGroup) iter.next(), value))
                    return true;
        }

        return false;
    }

    /**
     * Prints the valuegroup and its subgroups to the stream.
     * 
     * @param out the printout stream.
     */
    public void print(PrintStream out) {
        out.println("Grouping " + name + " of variable " + variable);
        Iterator iter = groups.values().iterator();
        while (iter.hasNext()) {
            ValueGroup group = (ValueGroup) iter.next();
            group.print(out);
        }
    }

    /**
     * Adds a listener to the grouping.
     * 
     * @param listener the added listener.
     */
    public void addListener(ValueGroupingListener listener) {
        manager.addListener(this, listener);
    }

    /**
     * Does the actual listener addition.
     * 
     * @param listener the added listener.
     */
    void doAddListener(ValueGroupingListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener from this grouping.
     * 
     * @param listener the removed listener.
     */
    public void removeListener(ValueGroupingListener listener) {
        manager.removeListener(this, listener);
    }

    /**
     * Does the actual removal of listeners.
     * 
     * @param listener the removed listener.
     */
    void doRemoveListener(ValueGroupingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fires the group creation event to the listeners.
     * 
     * @param group the created group.
     */
    void fireGroupCreated(final ValueGroup group) {
        // Events are sent only after the change has been applied, so listeners see the new state.
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).groupCreated(group);
            }
        });
    }

    /**
     * Fires the group deletion event to the listeners.
     * 
     * @param group the deleted group.
     */
    void fireGroupDeleted(final ValueGroup group) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).groupDeleted(group);
            }
        });
    }

    /**
     * Fires the group cleared event to the listeners.
     * 
     * @param group the cleared group.
     * @param oldDomain the old domain before clearing.
     */
    void fireGroupCleared(final ValueGroup group, final ValueDomain oldDomain) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).groupCleared(group, oldDomain);
            }
        });
    }

    /**
     * Fires the group renaming event.
     * 
     * @param group the renamed group.
     * @param oldName the old name of the group.
     */
    void fireGroupRenamed(final ValueGroup group, final String oldName) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).groupRenamed(group, oldName);
            }
        });
    }

    /**
     * Fires the event of new subgroup addition to some parent group.
     * 
     * @param parent the group to contain the child group.
     * @param child the added subgroup.
     */
    void fireSubgroupAdded(final ValueGroup parent, final ValueGroup child) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).subgroupAdded(parent, child);
            }
        });
    }

    /**
     * Fires the event of subgroup removal to some parent group.
     * 
     * @param parent the group to contain the child group.
     * @param child the removed subgroup.
     */
    void fireSubgroupRemoved(final ValueGroup parent, final ValueGroup child) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).subgroupRemoved(parent, child);
            }
        });
    }

    /**
     * Fires the event of subgroup move from one group to another one.
     * 
     * @param oldParent the old parent to contain the group.
     * @param newParent the new that should contain the group.
     * @param movedGroup the moved group.
     */
    void fireSubgroupMoved(final ValueGroup oldParent, final ValueGroup newParent,
            final ValueGroup movedGroup) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).subgroupMoved(oldParent, newParent, movedGroup);
            }
        });
    }

    /**
     * Fires the event of value addition to someone group.
     * 
     * @param group the value added to the group.
     * @param value the added value.
     */
    void fireValueAdded(final ValueGroup group, final DiscreteValue value) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).valueAdded(group, value);
            }
        });
    }

    /**
     * Fires the event of value removal from someone group.
     * 
     * @param group the value removed from the group.
     * @param value the removed value.
     */
    void fireValueRemoved(final ValueGroup group, final DiscreteValue value) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).valueRemoved(group, value);
            }
        });
    }

    /**
     * Fires the event of value move from one group to another.
     * 
     * @param fromGroup the group the value was moved from.
     * @param toGroup the group the value was moved to.
     * @param value the moved value.
     */
    void fireValueMoved(final ValueGroup fromGroup, final ValueGroup toGroup,
            final DiscreteValue value) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).valueMoved(fromGroup, toGroup, value);
            }
        });
    }

    /**
     * Fires the event of range addition to some group.
     * 
     * @param group the range added to the group.
     * @param range the added range.
     */
    void fireRangeAdded(final ValueGroup group, final ValueRange range) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).rangeAdded(group, range);
            }
        });
    }

    /**
     * Fires the event of range removal from some group.
     * 
     * @param group the range removed from the group.
     * @param range the removed range.
     */
    void fireRangeRemoved(final ValueGroup group, final ValueRange range) {
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).rangeRemoved(group, range);
            }
        });
    }

    /**
     * Fires the event of reorganizing the entire grouping.
     */
    public void fireOrganized() {
        // Changes no state itself. It only tells listeners that the whole grouping was
        // reorganized.
        listeners.forEachElement(new Closure() {
            public void execute(Object obj) {
                ((ValueGroupingListener) obj).groupingOrganized(ValueGrouping.this);
            }
        });
    }
}
