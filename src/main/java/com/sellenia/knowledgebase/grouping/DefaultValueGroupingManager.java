/*
 * Keeps value groupings by name and routes every group and grouping operation to the
 * package-private do methods of the owning ValueGrouping or ValueGroup, which change the structure
 * and fire listener events. Each grouping it creates or loads is given mainManager as its manager,
 * so public calls on groupings and groups come back through that manager. Calling setMainManager
 * re-points every stored grouping.
 */
package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultValueGroupingManager implements ValueGroupingManager {
    private Map groupings;

    /**
     * Defaults to this through its initializer, which runs before any constructor body, so
     * initGroupings in the map constructor already hands groupings this manager.
     */
    private transient ValueGroupingManager mainManager = this;

    /**
     * Creates an empty manager.
     */
    public DefaultValueGroupingManager() {
        groupings = new HashMap();
    }

    /**
     * Loads groups from a previous manager structure.
     *
     * @param groupings the map of groupings for the groups.
     */
    public DefaultValueGroupingManager(Map groupings) {
        // The map is stored as given, not copied; each value must be a ValueGrouping or
        // initGroupings fails with a ClassCastException.
        this.groupings = groupings;
        initGroupings();
    }

    /**
     * Sets the main manager for the groups.
     *
     * @param mainManager the main manager.
     */
    public void setMainManager(ValueGroupingManager mainManager) {
        this.mainManager = mainManager;
        // Without this loop, groupings already stored would keep sending calls to the previous
        // manager; groupings created later get the new one through createGrouping.
        initGroupings();
    }

    /**
     * Initializes groups.
     */
    public void initGroupings() {
        Iterator iter = groupings.values().iterator();
        while (iter.hasNext()) {
            ((ValueGrouping) iter.next()).setManager(mainManager);
        }
    }

    public ValueGrouping createGrouping(String name, Variable variable) {
        // A repeated name throws instead of replacing; creating "size" twice fails on the second
        // call and leaves the first grouping in place.
        if (groupings.containsKey(name))
            throw new IllegalStateException("Grouping with name '" + name + "' already exists");
        ValueGrouping grouping = new ValueGrouping(name, variable, mainManager);
        groupings.put(name, grouping);
        return grouping;
    }

    public void deleteGrouping(String name) {
        // An unknown name is ignored, and nothing is notified.
        groupings.remove(name);
    }

    public ValueGrouping getGrouping(String name) {
        // Returns null when no grouping has this name.
        return (ValueGrouping) groupings.get(name);
    }

    /**
     * Returns the map containing the grouping definitions.
     *
     * @return the map of value grouppings.
     */
    public Map getGroupings() {
        // Returns the live map, so changes to it alter this manager's contents directly.
        return groupings;
    }

    public ValueGroup createGroup(ValueGrouping grouping, String groupName) {
        // From here on, each call is dispatched to the grouping that owns the given group, or to
        // the group itself, with no checks of its own.
        return grouping.doCreateGroup(groupName);
    }

    public void recreateGroup(ValueGroup group) {
        group.getGrouping().doRecreateGroup(group);
    }

    public void deleteGroup(ValueGroup valueGroup) {
        valueGroup.getGrouping().doDeleteGroup(valueGroup);
    }

    public ValueGroup findGroup(ValueGrouping grouping, String name) {
        return grouping.doFindGroup(name);
    }

    public ValueGroup findGroup(ValueGroup rootGroup, Value value) {
        // The grouping searches breadth-first and returns the first group whose local domain holds
        // the value, or null.
        return rootGroup.getGrouping().doFindGroup(rootGroup, value);
    }

    public ValueGroup findParentGroup(ValueGroup rootGroup, ValueGroup subgroup) {
        return rootGroup.getGrouping().doFindParentGroup(rootGroup, subgroup);
    }

    public void renameGroup(ValueGroup group, String newName) {
        group.getGrouping().doRenameGroup(group, newName);
    }

    public void addSubgroup(ValueGroup parent, ValueGroup child) {
        parent.getGrouping().doAddSubGroup(parent, child);
    }

    public void removeSubgroup(ValueGroup parent, ValueGroup child) {
        parent.getGrouping().doRemoveSubGroup(parent, child);
    }

    public Collection getSubgroups(ValueGroup parent) {
        return parent.getGrouping().doGetSubGroups(parent);
    }

    public boolean isSubgroup(ValueGroup child, ValueGroup parent, boolean recursive) {
        return parent.getGrouping().doIsSubgroup(child, parent, recursive);
    }

    public void moveValue(ValueGroup fromGroup, ValueGroup toGroup, DiscreteValue value) {
        // The grouping moves the value with per-group notification turned off, so listeners get
        // one valueMoved event instead of a removal and an addition.
        fromGroup.getGrouping().doMoveValue(fromGroup, toGroup, value);
    }

    public void moveSubgroup(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup) {
        oldParent.getGrouping().doMoveSubgroup(oldParent, newParent, movedGroup);
    }

    public ValueDomain getValueDomain(ValueGroup group) {
        return group.getGrouping().doGetValueDomain(group);
    }

    public ValueDomain getLocalValueDomain(ValueGroup group) {
        // Returns the group's own domain object, without subgroup values, not a copy.
        return group.doGetLocalDomain();
    }

    public void clearGroup(ValueGroup group) {
        group.doClear();
    }

    public void include(ValueGroup group, DiscreteValue value) {
        group.doInclude(value);
    }

    public void include(ValueGroup group, ValueRange range) {
        group.doInclude(range);
    }

    public void include(ValueGroup group, ValueDomain valueDomain) {
        // The group includes each value of the domain through its public include, which returns
        // through the grouping's manager, so each new value fires its own valueAdded event.
        group.doInclude(valueDomain);
    }

    public void exclude(ValueGroup group, DiscreteValue value) {
        group.doExclude(value);
    }

    public void exclude(ValueGroup group, ValueRange range) {
        group.doExclude(range);
    }

    public void exclude(ValueGroup group, ValueDomain valueDomain) {
        group.doExclude(valueDomain);
    }

    public void addListener(ValueGrouping grouping, ValueGroupingListener listener) {
        grouping.doAddListener(listener);
    }

    public void removeListener(ValueGrouping grouping, ValueGroupingListener listener) {
        grouping.doRemoveListener(listener);
    }
}
