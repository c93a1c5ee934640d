package com.sellenia.knowledgebase.pool;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.TupleOperation;
import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.monitor.WatchDog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A proxy view providing delegation to a shared view.
 * The finalize() is overridden to remove a reference to
 * the #entry which is shared between all the proxies providing
 * access to the same view. This way the shared entrys
 * are removed by the pool when all proxies are finalized
 * by the garbage collector.
 *
 * All read operations just delegate to the shared view.
 * The view change is delegated to the shared view so that
 * the effects are seen by all the other proxies. The freeze
 * operation gets ignored so that the processing can continue
 * until all the proxies are being destroyed.
 *
 * Proxy maps its provided listeners to the listeners that are
 * actually added to the shared view. This is important in order
 * to have the proxy view being passed to all notifications.
 * The listener proxies are kept in a map while this proxy
 * exists. They are removed from the shared view when this
 * proxy is finalized.
 */
class KnowledgeBaseViewProxy implements KnowledgeBaseView {

    private KnowledgeBaseViewEntry entry ;
    private KnowledgeBaseView view ;
    private HashMap listeners = new HashMap() ;

    static WatchDog proxyViewsWatch = new WatchDog("ViewPool: proxies", 0, 10, 10, 2*1000) ;

    /**
     * Creates a new proxy view.
     * Increments reference count of the referenced entry.
     *
     * @param entry sharable entry of the view to be proxied
     */
    public KnowledgeBaseViewProxy(KnowledgeBaseViewEntry entry) {
        if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
            DefaultKnowledgeBaseViewPool.logger.debug("Proxy to view " + entry.key + " created") ;
        }
        this.entry = entry ;
        this.view = entry.view ;
        entry.addReference() ;
        proxyViewsWatch.updateValue(1) ;
    }

    /**
     * Handles the garbage collection of the view proxy.
     * Decrements the reference count in the shared view entry
     * and removes the listener proxies held by this proxy from
     * the shared view.
     */
    public void finalize() {
        if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
            DefaultKnowledgeBaseViewPool.logger.debug("Proxy of view " + entry.key + " finalized") ;
        }
        proxyViewsWatch.updateValue(-1) ;
        if(entry.removeReference() == 0 && !listeners.isEmpty()) {
            if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
                DefaultKnowledgeBaseViewPool.logger.debug("Last proxy view finalized, removing listeners (" +
                                                          listeners.size() + ")") ;
            }
        }
        synchronized(listeners) {
            for(Iterator iter = listeners.values().iterator(); iter.hasNext(); ) {
                view.removeListener((KnowledgeBaseViewListener)iter.next()) ;
            }
            listeners.clear() ;
        }
    }

    /**
     * Inserts a view proxy for the listener and adds it to the view.
     *
     * @param listener listener to be added to the view
     */
    public void addListener(KnowledgeBaseViewListener listener) {
        KnowledgeBaseViewListenerProxy proxy = new KnowledgeBaseViewListenerProxy(listener, this) ;
        synchronized(listeners) {
            listeners.put(listener, proxy) ;
        }
        view.addListener(proxy) ;
    }

    /**
     * Inserts a view proxy for the listener and adds it to the view.
     *
     * @param listener listener to be added to the view
     */
    public void addListenerUnsafe(KnowledgeBaseViewListener listener) {
        KnowledgeBaseViewListenerProxy proxy = new KnowledgeBaseViewListenerProxy(listener, this) ;
        synchronized(listeners) {
            listeners.put(listener, proxy) ;
        }
        view.addListenerUnsafe(proxy) ;
    }

    /**
     * Removes the view listener which was previously added using addListener.
     *
     * @param listener listener to remove
     */
    public void removeListener(KnowledgeBaseViewListener listener) {
        KnowledgeBaseViewListenerProxy proxy = null ;
        synchronized(listeners) {
            proxy = (KnowledgeBaseViewListenerProxy)listeners.remove(listener) ;
        }
        if(proxy != null) {
            view.removeListener(proxy) ;
        } else {
            DefaultKnowledgeBaseViewPool.logger.warn("Proxy listener not found") ;
        }
    }

    /**
     * Delegates to the shared view.
     *
     * @return the variables defining the columns in this view
     */
    public Variable[] getVariables() {
        return view.getVariables() ;
    }

    /**
     * Delegates to the shared view.
     *
     * @return the tuples located in this view
     */
    public List getTuples() {
        return view.getTuples() ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param op the operation to perform for each tuple
     * @return result of the shared view's forEachTuple
     */
    public boolean forEachTuple(TupleOperation op) {
        return view.forEachTuple(op) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @return the amount of tuples in the view.
     */
    public int size() {
        return view.size() ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param index index of column to use for sorting
     */
    public void sort(int index) {
        view.sort(index) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @return <code>true</code> if values the specified column may be edited using
     *         {@link KnowledgeBaseView#requestChange(Tuple,int,Value)}
     */
    public boolean isColumnEditable(int columnIndex) {
        return view.isColumnEditable(columnIndex) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param variable the variable to lookup
     * @return the index of the variable as given by the shared view
     */
    public int getVariableIndex(Variable variable) {
        return view.getVariableIndex(variable) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param name the variable identifier to lookup
     * @return the variable as given by the shared view
     */
    public Variable getVariable(String name) {
        return view.getVariable(name) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param index index of the column to get the ValueDomain for.
     * @return the ValueDomain
     */
    public ValueDomain getValueDomain(int index) {
        return view.getValueDomain(index) ;
    }

    /**
     * Delegates to the shared view.
     *
     * @param index index of the column to get the ValueDomain for.
     * @return the tuple ValueDomain given by the shared view
     */
    public ValueDomain getTupleValueDomain(int index) {
        return view.getTupleValueDomain(index) ;
    }

    /**
     * This operation gets ignored so that the shared view stays
     * usable by the other proxies.
     */
    public void freeze() {
        if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
            DefaultKnowledgeBaseViewPool.logger.debug("ViewPool: freeze ignored") ;
        }
    }

    /**
     * Delegates to the shared view.
     */
    public void requestChange(Tuple theTuple, int i, Value newValue) {
        view.requestChange(theTuple, i, newValue) ;
    }
}
