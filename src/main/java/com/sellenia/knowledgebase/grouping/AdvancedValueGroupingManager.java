/*
 * Wraps a real grouping manager so that changes to existing groups go through the transaction
 * queue, while creation, lookup and queries call the real manager directly. Each changing call
 * builds one operation, puts it in its own transaction on the queue and requests a commit. The
 * constructor makes this wrapper the real manager's main manager. Listeners are kept here per
 * grouping, and the first time a grouping is touched the notification buffer is registered with
 * the real manager for it, so the buffer must be set before any listener is added or removed.
 */
package com.sellenia.knowledgebase.grouping;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.grouping.operation.AddSubgroup;
import com.sellenia.knowledgebase.grouping.operation.ClearValueGroup;
import com.sellenia.knowledgebase.grouping.operation.DeleteValueGroup;
import com.sellenia.knowledgebase.grouping.operation.IncludeDomain;
import com.sellenia.knowledgebase.grouping.operation.IncludeRange;
import com.sellenia.knowledgebase.grouping.operation.IncludeValue;
import com.sellenia.knowledgebase.grouping.operation.MoveSubgroup;
import com.sellenia.knowledgebase.grouping.operation.MoveValue;
import com.sellenia.knowledgebase.grouping.operation.RemoveSubgroup;
import com.sellenia.knowledgebase.grouping.operation.RenameValueGroup;
import com.sellenia.knowledgebase.imp.AllInOneNotificationBuffer;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransactionImp;
import com.sellenia.knowledgebase.transaction.Queue;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.ValueRange;
import com.sellenia.util.collections.ConcurrentlyModifiableCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapping <code>ValueGroupingManager</code> that runs the modifying
 * operations as transactions on the queue and delegates the rest to the real
 * manager.
 * 
 */
public class AdvancedValueGroupingManager implements ValueGroupingManager
{

    /**
     * Every method except the constructor calls it, so it must be non-null before any other method
     * is used.
     */
    private ValueGroupingManager realManager;

    /**
     * Queue on which each single-operation transaction is created.
     */
    private Queue queue;

    /**
     * One ConcurrentlyModifiableCollection of listeners per grouping; an entry appears once
     * addListener or removeListener has been called for that grouping.
     */
    private Map/* <ValueGrouping,<ValueGroupingListener> */listeners = new HashMap();

    /**
     * Registered with the real manager as the listener for each grouping that gets an entry in
     * listeners; set it before the first addListener or removeListener.
     */
    private AllInOneNotificationBuffer buffer;

    public AdvancedValueGroupingManager(ValueGroupingManager realManager, Queue queue)
    {
        this.realManager = realManager;
        this.queue = queue;
        // Registers this wrapper as the real manager's main manager.
        if (realManager != null)
            realManager.setMainManager(this);
    }

    public void setNotificationBuffer(AllInOneNotificationBuffer buffer)
    {
        this.buffer = buffer;
    }

    public void setMainManager(ValueGroupingManager mainManager)
    {
        // Forwards instead of storing, so this replaces the real manager's main manager, which the
        // constructor had set to this wrapper.
        realManager.setMainManager(mainManager);
    }

    private void requestCommit(KnowledgeBaseOperation oper)
    {
        // Each call gets a fresh transaction holding exactly one operation, so two changing calls
        // commit separately, not as one unit.
        KnowledgeBaseTransaction tr = new KnowledgeBaseTransactionImp(queue);
        tr.addOperation(oper);
        tr.requestCommit();
    }

    public ValueGrouping createGrouping(String name, Variable variable)
    {
        // Creating and deleting groupings, creating groups and recreating groups bypass the queue
        // and call the real manager directly.
        return realManager.createGrouping(name, variable);
    }

    public void deleteGrouping(String name)
    {
        realManager.deleteGrouping(name);
    }

    public ValueGrouping getGrouping(String name)
    {
        return realManager.getGrouping(name);
    }

    public Map getGroupings()
    {
        return realManager.getGroupings();
    }

    public ValueGroup createGroup(ValueGrouping grouping, String groupName)
    {
        return realManager.createGroup(grouping, groupName);
    }

    public void recreateGroup(ValueGroup group)
    {
        realManager.recreateGroup(group);
    }

    public void deleteGroup(ValueGroup valueGroup)
    {
        // Group deletion, unlike grouping deletion, is queued as a DeleteValueGroup operation.
        requestCommit(new DeleteValueGroup(valueGroup));
    }

    public ValueGroup findGroup(ValueGrouping grouping, String name)
    {
        return realManager.findGroup(grouping, name);
    }

    public ValueGroup findGroup(ValueGroup rootGroup, Value value)
    {
        return realManager.findGroup(rootGroup, value);
    }

    public ValueGroup findParentGroup(ValueGroup rootGroup, ValueGroup subgroup)
    {
        return realManager.findParentGroup(rootGroup, subgroup);
    }

    public void renameGroup(ValueGroup group, String newName)
    {
        requestCommit(new RenameValueGroup(group, newName));
    }

    public void addSubgroup(ValueGroup parent, ValueGroup child)
    {
        requestCommit(new AddSubgroup(parent, child));
    }

    public void removeSubgroup(ValueGroup parent, ValueGroup child)
    {
        requestCommit(new RemoveSubgroup(parent, child));
    }

    public Collection getSubgroups(ValueGroup parent)
    {
        return realManager.getSubgroups(parent);
    }

    public boolean isSubgroup(ValueGroup child, ValueGroup parent, boolean recursive)
    {
        return realManager.isSubgroup(child, parent, recursive);
    }

    public void moveValue(ValueGroup fromGroup, ValueGroup toGroup, DiscreteValue value)
    {
        requestCommit(new MoveValue(fromGroup, toGroup, value));
    }

    public void moveSubgroup(ValueGroup oldParent, ValueGroup newParent,
            ValueGroup movedGroup)
    {
        requestCommit(new MoveSubgroup(oldParent, newParent, movedGroup));
    }

    public ValueDomain getValueDomain(ValueGroup group)
    {
        return realManager.getValueDomain(group);
    }

    public ValueDomain getLocalValueDomain(ValueGroup group)
    {
        return realManager.getLocalValueDomain(group);
    }

    public void clearGroup(ValueGroup group)
    {
        requestCommit(new ClearValueGroup(group));
    }

    public void include(ValueGroup group, DiscreteValue value)
    {
        // The boolean chooses include (true) or exclude (false), and one operation class serves
        // both: exclude(g, v) queues IncludeValue(g, v, false).
        requestCommit(new IncludeValue(group, value, true));
    }

    public void include(ValueGroup group, ValueRange range)
    {
        requestCommit(new IncludeRange(group, range, true));
    }

    public void include(ValueGroup group, ValueDomain valueDomain)
    {
        requestCommit(new IncludeDomain(group, valueDomain, true));
    }

    public void exclude(ValueGroup group, DiscreteValue value)
    {
        requestCommit(new IncludeValue(group, value, false));
    }

    public void exclude(ValueGroup group, ValueRange range)
    {
        requestCommit(new IncludeRange(group, range, false));
    }

    public void exclude(ValueGroup group, ValueDomain valueDomain)
    {
        requestCommit(new IncludeDomain(group, valueDomain, false));
    }

    public ValueGroupingListener[] getListenerArray(ValueGrouping grouping)
    {
        ConcurrentlyModifiableCollection coll = (ConcurrentlyModifiableCollection) listeners
                .get(grouping);
        // A grouping with no entry yields null, not an empty array; this lookup never creates an
        // entry or registers the buffer.
        if (coll == null)
            return null;
        ValueGroupingListener[] arr = new ValueGroupingListener[coll.size()];
        // Copies into a right-sized array, so callers get a snapshot separate from the live
        // collection.
        return (ValueGroupingListener[]) coll.toArray(arr);
    }

    private ConcurrentlyModifiableCollection getListeners(ValueGrouping grouping)
    {
        ConcurrentlyModifiableCollection coll = (ConcurrentlyModifiableCollection) listeners
                .get(grouping);
        // First use for a grouping: create its collection and hook the buffer to the real manager
        // for that grouping, once per grouping.
        if (coll == null) {
            coll = new ConcurrentlyModifiableCollection();
            listeners.put(grouping, coll);
            realManager.addListener(grouping, buffer);
        }
        return coll;
    }

    public void addListener(ValueGrouping grouping, ValueGroupingListener listener)
    {
        getListeners(grouping).add(listener);
    }

    public void removeListener(ValueGrouping grouping, ValueGroupingListener listener)
    {
        // Removal also creates an entry and registers the buffer when the grouping had none yet.
        getListeners(grouping).remove(listener);
    }

}
