package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;

/**
 * A ValueGroupingListener is a listener of the value grouping, which receives
 * an update event from the grouping, if some other component has made an update
 * to the grouping.
 *
 */
public interface ValueGroupingListener {
    /**
     * Called when a new value group has been created.
     * 
     * @param group the created group.
     */
    public void groupCreated(ValueGroup group);

    /**
     * Called when a group has been deleted. In this case, the group is removed
     * from the structure of groups.
     * 
     * @param group the deleted group.
     */
    public void groupDeleted(ValueGroup group);

    /**
     * Called when a group has been cleared.
     * 
     * @param group the cleared group.
     * @param oldDomain the local domain of the group before clearing.
     */
    public void groupCleared(ValueGroup group, ValueDomain oldDomain);

    /**
     * Called when a group has been renamed.
     * 
     * @param group the renamed group.
     * @param oldName the old name of the group.
     */
    public void groupRenamed(ValueGroup group, String oldName);

    /**
     * Called when a subgroup has been added to some parent.
     * 
     * @param parent the parent of the group.
     * @param child the added group to contain in the parent.
     */
    public void subgroupAdded(ValueGroup parent, ValueGroup child);

    /**
     * Called when a subgroup has been removed from some some group.
     * 
     * @param parent the parent of the removed group.
     * @param child the group removed from the parent.
     */
    public void subgroupRemoved(ValueGroup parent, ValueGroup child);

    /**
     * Called when a subgroup has been moved to another parent.
     * 
     * @param oldParent the parent to move the group from.
     * @param newParent the parent to move the group to.
     * @param movedGroup the moved group.
     */
    public void subgroupMoved(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup);

    /**
     * Called when a new value has been added to the group. The added value is
     * defined beside other values of this group.
     * 
     * @param group the group to contain the added value.
     * @param value the added value.
     */
    public void valueAdded(final ValueGroup group, final DiscreteValue value);

    /**
     * Called when a value has been removed from the group.
     * 
     * @param group the group the value was removed from.
     * @param value the removed value.
     */
    public void valueRemoved(final ValueGroup group, final DiscreteValue value);

    /**
     * Called when a value has been moved from one group to another.
     * 
     * @param fromGroup the group the value was moved from.
     * @param toGroup the group the value was moved to.
     * @param value the moved value.
     */
    public void valueMoved(final ValueGroup fromGroup, final ValueGroup toGroup,
            final DiscreteValue value);

    /**
     * Called when a new range has been added to the group. The added range is
     * defined beside other values of the owner group.
     * 
     * @param group the group to contain the added range.
     * @param range the added range.
     */
    public void rangeAdded(final ValueGroup group, final ValueRange range);

    /**
     * Called when a range has been removed from the group.
     * 
     * @param group the group the range was removed from.
     * @param range the removed range.
     */
    public void rangeRemoved(final ValueGroup group, final ValueRange range);

    /**
     * Called when the entire grouping has been reorganized.
     * 
     * @param grouping the changed grouping.
     */
    public void groupingOrganized(ValueGrouping grouping);
}
