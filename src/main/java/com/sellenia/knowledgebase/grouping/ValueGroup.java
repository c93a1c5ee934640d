package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.DiscreteValueDomain;
import com.sellenia.knowledgebase.value.OrderedValueDomain;
import com.sellenia.knowledgebase.value.ValueRange;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class defines a group within the ValueGrouping. Groups must be created
 * in the ValueGrouping.
 *
 */
public class ValueGroup {
    /** The name of the group. */
    private String name;

    /**
     * The local domain for the group. It might be that some subgroups define a
     * same value. Therefore, also the complete valuedomain must be evaluated
     * from the subgroups.
     */
    private ValueDomain domain;

    /** The owner grouping. */
    private ValueGrouping grouping;

    /**
     * Default empty constructor.
     */
    public ValueGroup() {

    }

    /**
     * Creates a new group.
     * 
     * @param name the name of the group.
     * @param grouping the owner grouping.
     */
    public ValueGroup(String name, ValueGrouping grouping) {
        this.name = name;
        this.grouping = grouping;
        // The domain type comes from the variable. Later casts to DiscreteValueDomain or
        // OrderedValueDomain throw ClassCastException if the variable creates another kind.
        this.domain = grouping.getVariable().createDomain();
    }

    /**
     * Returns the name of this group.
     * 
     * @return the name of the group.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this group.
     * 
     * @param newName the new name of the group.
     */
    public void setName(String newName) {
        // The rename goes through the manager to doRenameGroup. If the new name is taken, that
        // call only prints to stderr, and this group keeps its old name without any exception.
        grouping.renameGroup(this, newName);
    }

    /**
     * Does the actual renaming.
     * 
     * @param newName the new name of the group.
     */
    void doSetName(String newName) {
        this.name = newName;
    }

    /**
     * Clears the local domain of the group.
     */
    public void clear() {
        grouping.getManager().clearGroup(this);
    }

    /**
     * Does the actual clearing and notifies the listeners.
     */
    void doClear() {
        // A copy is taken before clearing, so listeners receive the contents as they were.
        ValueDomain oldDomain = domain.createCopy();
        this.domain.clear();
        grouping.fireGroupCleared(this, oldDomain);
    }

    /**
     * Adds a value to this value group. The value must be valid for the
     * variable of the owning ValueGrouping.
     * 
     * @param value the added value.
     */
    public void include(DiscreteValue value) {
        grouping.getManager().include(this, value);
    }

    /**
     * Does the actual value addition.
     * 
     * @param value the added value.
     */
    public void doInclude(DiscreteValue value) {
        doInclude(value, true);
    }

    /**
     * Does the actual value addition and possibly triggers the event.
     * 
     * @param value the added value.
     * @param notify true, if the value addition is notified to listeners
     */
    public void doInclude(DiscreteValue value, boolean notify) {
        // A value already present changes nothing and fires no event. Listeners only hear about
        // real additions.
        if (!domain.includes(value)) {
            ((DiscreteValueDomain) domain).include(value);
            if (notify) {
                grouping.fireValueAdded(this, value);
            }
        }
    }

    /**
     * Removes a value from this value group. The value must be valid for the
     * variable of the owning ValueGrouping.
     * 
     * @param value the removed value.
     */
    public void exclude(DiscreteValue value) {
        grouping.getManager().exclude(this, value);
    }

    /**
     * Removes a value from this group.
     * 
     * @param value the excluded value.
     */
    void doExclude(DiscreteValue value) {
        doExclude(value, true);
    }

    /**
     * Does the actual exclusion of the value and possibly sends the event.
     * 
     * @param value the value to exclude.
     * @param notify should the event be notified.
     */
    void doExclude(DiscreteValue value, boolean notify) {
        // A value that is not present fires no event, so repeated excludes are silent.
        if (domain.includes(value)) {
            ((DiscreteValueDomain) domain).exclude(value);
            if (notify) {
                grouping.fireValueRemoved(this, value);
            }
        }
    }

    /**
     * Adds the range to this value group. The range must be valid for the
     * variable of the owning ValueGrouping.
     * 
     * @param range the ValueRange to be included.
     */
    public void include(ValueRange range) {
        grouping.getManager().include(this, range);
    }

    /**
     * Does the actual valuerange addition.
     * 
     * @param range the included range.
     */
    void doInclude(ValueRange range) {
        ((OrderedValueDomain) domain).include(range);
        // Unlike single values, a range event fires even when the range adds nothing new.
        grouping.fireRangeAdded(this, range);
    }

    /**
     * Removes the range from this value group. The range must be valid for the
     * variable of the owning ValueGrouping.
     * 
     * @param range the ValueRange to be excluded.
     */
    public void exclude(ValueRange range) {
        grouping.getManager().exclude(this, range);
    }

    /**
     * Does the actual valuerange removal.
     * 
     * @param range the excluded range.
     */
    void doExclude(ValueRange range) {
        ((OrderedValueDomain) domain).exclude(range);
        grouping.fireRangeRemoved(this, range);
    }

    /**
     * Includes an entire ValueDomain into this group.
     * 
     * @param otherDomain the added value domain.
     */
    public void include(ValueDomain otherDomain) {
        grouping.getManager().include(this, otherDomain);
    }

    /**
     * Does the actual domain inclusion.
     * 
     * @param otherDomain the added domain.
     */
    void doInclude(ValueDomain otherDomain) {
        // Each value goes through the public include, and so through the manager, giving one
        // valueAdded event per newly added value. The other domain must be a DiscreteValueDomain.
        Iterator iter = ((DiscreteValueDomain) otherDomain).getValues().iterator();
        while (iter.hasNext()) {
            include((DiscreteValue) iter.next());
        }
    }

    /**
     * Excludes an entire ValueDomain from this group.
     * 
     * @param otherDomain the removed value domain.
     */
    public void exclude(ValueDomain otherDomain) {
        grouping.getManager().exclude(this, otherDomain);
    }

    /**
     * Does the actual domain exclusion.
     * 
     * @param otherDomain the excluded domain.
     */
    void doExclude(ValueDomain otherDomain) {
        // Each value goes through the public exclude, giving one valueRemoved event per value
        // actually removed. The other domain must be a DiscreteValueDomain.
        Iterator iter = ((DiscreteValueDomain) otherDomain).getValues().iterator();
        while (iter.hasNext()) {
            exclude((DiscreteValue) iter.next());
        }
    }

    /**
     * Returns the subgroups defined in this Group.
     * 
     * @return the collection of subgroups.
     */
    public Collection getSubGroups() {
        return grouping.getSubGroups(this);
    }

    /**
     * Returns the owning grouping of this group.
     * 
     * @return the grouping of this group.
     */
    public ValueGrouping getGrouping() {
        return grouping;
    }

    /**
     * Adds a subgroup for this group.
     * 
     * @param subgroup the added subgroup.
     */
    public void addSubGroup(ValueGroup subgroup) {
        grouping.addSubGroup(this, subgroup);
    }

    /**
     * Removes a subgroup from this group.
     * 
     * @param subgroup the removed subgroup.
     */
    public void removeSubGroup(ValueGroup subgroup) {
        grouping.removeSubGroup(this, subgroup);
    }

    /**
     * Returns the local domain, which does not consider the subgroups.
     * 
     * @return the local domain.
     */
    public ValueDomain getLocalDomain() {
        return grouping.getManager().getLocalValueDomain(this);
    }

    /**
     * Returns the local domain.
     * 
     * @return the local domain.
     */
    ValueDomain doGetLocalDomain() {
        // Returns the group's own domain object. Changing it directly sends no events.
        return domain;
    }

    /**
     * Returns the total value domain, considering also the subgroups.
     * 
     * @return the value domain for the group.
     */
    public ValueDomain getValueDomain() {
        return grouping.getValueDomain(this);
    }

    /**
     * Checks whether the group contains the value within itself. The value can
     * reside in the subgroups.
     * 
     * @param value the value to check for.
     * @return true, if the group includes the value.
     */
    public boolean includes(Value value) {
        // Also searches the subgroups, recursively. localIncludes checks only this group.
        return grouping.doIncludes(this, value);
    }

    /**
     * Checks whether the the value is defined for the group.
     * 
     * @param value the value to check whether it is defined.
     * @return true, if the group contains the value.
     */
    public boolean localIncludes(Value value) {
        return domain.includes(value);
    }

    /**
     * Prints the valuegroup and its subgroups to the stream.
     * 
     * @param out the printout stream.
     */
    public void print(PrintStream out) {
        // Calls the grouping's do* methods directly, so printing does not pass through the
        // manager.
        out.println("GROUP " + name + ": " + grouping.doGetValueDomain(this));
        out.println("  Local: " + doGetLocalDomain() + ", SubGroups: "
                + grouping.doGetSubGroups(this));
    }

    /**
     * Returns the name of this group.
     * 
     * @return the name of this group.
     */
    public String toString() {
        return getName();
    }

    /**
     * Finds a subgroup with the specified name.
     * 
     * @param subname the name of the subgroup.
     * @return the subgroup, null if not found.
     */
    public ValueGroup findSubgroup(String subname) {
        Iterator iter = getSubGroups().iterator();
        while (iter.hasNext()) {
            ValueGroup sub = (ValueGroup) iter.next();
            // Only direct subgroups are checked, and the first one with a matching name is
            // returned.
            if (sub.getName().equals(subname))
                return sub;
        }
        return null;
    }
}
