/*
 * Declares the operations for named groupings of a variable's values, which hold groups nested as
 * subgroups and have discrete values, ranges and whole domains put into them or taken out.
 * Listeners are registered per grouping. The notification classes in this package undo changes by
 * calling the inverse operation declared here: deleteGroup reverses a creation, recreateGroup
 * reverses a deletion, include and exclude reverse each other, and moveSubgroup and moveValue are
 * called with the two parents swapped.
 */
package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

import java.util.Collection;
import java.util.Map;

public interface ValueGroupingManager {
    public ValueGrouping createGrouping(String name, Variable variable);
    public void deleteGrouping(String name);
    public ValueGrouping getGrouping(String name);
    public Map getGroupings();
    
    public ValueGroup createGroup(ValueGrouping grouping, String name);
    /**
     * Takes the deleted group object rather than a name; GroupDeleted.undo calls it to restore a
     * deletion.
     */
    public void recreateGroup(ValueGroup group);
    public void deleteGroup(ValueGroup group);
    public ValueGroup findGroup(ValueGrouping grouping, String name);
    public ValueGroup findGroup(ValueGroup group, Value value);
    public ValueGroup findParentGroup(ValueGroup group, ValueGroup root);
    public void renameGroup(ValueGroup group, String name);

    public void addSubgroup(ValueGroup parent, ValueGroup subgroup);
    public void removeSubgroup(ValueGroup parent, ValueGroup subgroup);
    public void moveSubgroup(ValueGroup oldParent, ValueGroup newParent,
                             ValueGroup subgroup);
    public Collection getSubgroups(ValueGroup group);
    public boolean isSubgroup(ValueGroup parent, ValueGroup subgroup,
        boolean recursive);
    
    public ValueDomain getValueDomain(ValueGroup group);
    public ValueDomain getLocalValueDomain(ValueGroup group);
    
    /**
     * Listeners are told the domain the group held before clearing, and GroupCleared.undo includes
     * that domain again.
     */
    public void clearGroup(ValueGroup group);

    public void include(ValueGroup group, DiscreteValue value);
    public void include(ValueGroup group, ValueRange range);
    public void include(ValueGroup group, ValueDomain domain);
    public void exclude(ValueGroup group, DiscreteValue value);
    public void exclude(ValueGroup group, ValueRange range);
    public void exclude(ValueGroup group, ValueDomain domain);
    public void moveValue(ValueGroup oldParent, ValueGroup newParent,
                          DiscreteValue value);

    public void addListener(ValueGrouping grouping, ValueGroupingListener l);
    public void removeListener(ValueGrouping grouping, ValueGroupingListener l);

    public void setMainManager(ValueGroupingManager mgr);
}
