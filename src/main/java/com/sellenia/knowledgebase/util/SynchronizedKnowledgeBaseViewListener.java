package com.sellenia.knowledgebase.util;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.synchronize.Synchronized;
import com.sellenia.synchronize.Synchronizer;

import java.util.ArrayList;

/**
 * Knowledge base view listener which delays event processing until
 * given synchronizer has finished currently ongoing work.
 * <p>
 *
 * @see com.sellenia.knowledgebase.KnowledgeBaseViewListener
 * @see com.sellenia.synchronize.Synchronizer
 */
public abstract class SynchronizedKnowledgeBaseViewListener
        implements KnowledgeBaseViewListener, Synchronized {

    /**
     * Kind of batch currently buffered. IDLE means nothing is buffered.
     */
    public static final int IDLE    = 0;
    public static final int ADDED   = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;

    /** Current state of the listener. */
    private int state = IDLE;

    /** Buffered list of tuples. */
    private ArrayList tuples = new ArrayList();

    /** Buffered list of values. */
    private ArrayList oldies = new ArrayList();

    /** The synchronizer object to hold event handling. */
    private Synchronizer synchronizer = null;

    /** Set to true if queued up notifications. */
    private boolean isDelayed = false;

    /** View from which the event happened. */
    private KnowledgeBaseView kbView;

    /** Create new knowledge base listener. */
    protected SynchronizedKnowledgeBaseViewListener(Synchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /** Update synchronizer. */
    public void setSynchronizer(Synchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    // Methods derived classes must override.

    /** Called when a set of tuples has been added to knowledge base. */
    protected abstract void tuplesAdded(KnowledgeBaseView kbView, ArrayList tuples);

    /** Called when a set of tuples has been removed from knowledge base. */
    protected abstract void tuplesRemoved(KnowledgeBaseView kbView, ArrayList tuples);

    /** Called when a set of tuples have been changed in knowledge base. */
    protected abstract void tuplesChanged(KnowledgeBaseView kbView, ArrayList tuples, ArrayList oldies);

    // Implements the KnowledgeBaseViewListener interface.
    public final synchronized void tupleAdded(KnowledgeBaseView kbView, Tuple tuple) {
        // Consecutive events of the same kind on the same view collect into one batch. An event of
        // a different kind or from another view delivers the earlier batch first.
        setState(kbView, ADDED);
        this.kbView = kbView;
        tuples.add(tuple);
        scheduleDelivery();
    }

    // Implements the KnowledgeBaseViewListener interface.
    public final synchronized void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple) {
        setState(kbView, REMOVED);
        this.kbView = kbView;
        tuples.add(tuple);
        scheduleDelivery();
    }

    // Implements the KnowledgeBaseViewListener interface.
    public final synchronized void tupleChanged(KnowledgeBaseView kbView, Tuple tuple, Value [] oldValues) {
        setState(kbView, CHANGED);
        tuples.add(tuple);
        // Old values are stored at the same index as their tuple, so tuples.get(i) pairs with
        // oldies.get(i).
        oldies.add(oldValues);
        scheduleDelivery();
    }

    /** Queue up delayed delivery or deliver directly if the synchronizer does not delay it. */
    private void scheduleDelivery() {
        // Registers with the synchronizer only once per delay, since isDelayed blocks repeat
        // registrations while a block is open. Without a synchronizer, or if it declines, events
        // are delivered at once.
        if (!isDelayed && synchronizer != null && synchronizer.notifyWhenOutermostBlockEnds(this)) {
            isDelayed = true;
        }
        if (!isDelayed) {
            deliverChanges();
        }
    }

    /** Called when synchronizer's outermost block is ended (and changes need to be forwarded). */
    public synchronized void synchronizedBlockEnded(Synchronizer synchronizer, int blockLevel) {
        // Flushes the buffered batch when the outermost block ends. The next event may then
        // register with the synchronizer again.
        deliverChanges();
        isDelayed = false;
    }

    /** Set the state of this listener. May cause delivery of the buffered event. */
    private void setState(KnowledgeBaseView newKbView, int newState) {
        // While IDLE there is nothing to flush, so the first event of a batch only sets the state.
        if ((state != newState || newKbView != kbView) && state != IDLE) {
            deliverChanges();
        }
        state = newState;
        kbView = newKbView;
    }

    /** Deliver buffered state as an event and reset listener state. */
    private void deliverChanges() {
        switch (state) {
            case ADDED:
                tuplesAdded(kbView, tuples);
                break;
            case REMOVED:
                tuplesRemoved(kbView, tuples);
                break;
            case CHANGED:
                tuplesChanged(kbView, tuples, oldies);
                break;
            default: break;
        }
        state = IDLE;
        // The same lists are reused for the next batch. Subclasses must copy them if they keep
        // them after the callback returns.
        tuples.clear();
        oldies.clear();
    }

} // End of class SynchronizedKnowledgeBaseViewListener
