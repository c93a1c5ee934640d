/*
 * Adapter for grouping events that funnels every callback into one groupingChanged hook with the
 * grouping concerned, so a subclass that only needs to know something changed overrides a single
 * method. Group and value events report the group's grouping, subgroup events the parent's, and
 * organize events pass the grouping directly.
 */
package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

/**
 * Convenience implementation of the <code>ValueGroupingListener</code>
 * interface.
 * 
 */
public abstract class AbstractValueGroupingListener implements ValueGroupingListener
{

    /**
     * Does nothing by default; override it to react to any change in a grouping.
     */
    protected void groupingChanged(ValueGrouping grouping)
    {
    }

    public void groupCreated(ValueGroup group)
    {
        groupingChanged(group.getGrouping());
    }

    public void groupDeleted(ValueGroup group)
    {
        groupingChanged(group.getGrouping());
    }

    /**
     * The old domain is ignored; only the grouping is reported.
     */
    public void groupCleared(ValueGroup group, ValueDomain oldDomain)
    {
        groupingChanged(group.getGrouping());
    }

    public void groupRenamed(ValueGroup group, String oldName)
    {
        groupingChanged(group.getGrouping());
    }

    public void subgroupAdded(ValueGroup parent, ValueGroup child)
    {
        groupingChanged(parent.getGrouping());
    }

    public void subgroupRemoved(ValueGroup parent, ValueGroup child)
    {
        groupingChanged(parent.getGrouping());
    }

    public void subgroupMoved(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup)
    {
        // Reports only the old parent's grouping; the new parent's grouping is not passed on.
        groupingChanged(oldParent.getGrouping());
    }

    public void valueAdded(ValueGroup group, DiscreteValue value)
    {
        groupingChanged(group.getGrouping());
    }

    public void valueRemoved(ValueGroup group, DiscreteValue value)
    {
        groupingChanged(group.getGrouping());
    }

    public void valueMoved(ValueGroup oldParent, ValueGroup newParent, DiscreteValue value)
    {
        // As with subgroup moves, only the old parent's grouping is reported.
        groupingChanged(oldParent.getGrouping());
    }

    public void rangeAdded(ValueGroup group, ValueRange range)
    {
        groupingChanged(group.getGrouping());
    }

    public void rangeRemoved(ValueGroup group, ValueRange range)
    {
        groupingChanged(group.getGrouping());
    }

    public void groupingOrganized(ValueGrouping grouping)
    {
        groupingChanged(grouping);
    }

}
