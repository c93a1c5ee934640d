/*
 * Shares one real view per key between any number of callers and frees it once no caller holds it.
 * createView asks the registered factories in turn, stores the first view produced under its key,
 * and returns a new proxy on every call; the proxies count references on the shared entry. While
 * the pool is started and holds views, a timed sweep runs, now and then forces a garbage
 * collection, and freezes and drops entries whose count is zero. A new knowledge base freezes and
 * drops every view at once.
 */
package com.sellenia.knowledgebase.pool;

import com.sellenia.activity.Scheduler;
import com.sellenia.activity.TimedOperation;
import com.sellenia.knowledgebase.KnowledgeBaseDocument;
import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;
import com.sellenia.knowledgebase.provider.KnowledgeBaseDependent;
import com.sellenia.knowledgebase.provider.KnowledgeBaseProvider;
import com.sellenia.knowledgebase.view.AbstractKnowledgeBaseView;
import com.sellenia.monitor.WatchDog;
import com.sellenia.synchronize.Synchronizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * This class is responsible of providing views with finite life cycle.
 *
 * The main goal of this service is to avoid existence of multiple
 * views of the same branch in the system.
 *
 * It has factories which are used to create and push views of
 * knowledgebase into the pool. The resulting KnowledgeBaseView
 * beans are supposed to live about how long active subscribers
 * are registered to them. The liveliness of the view is determined
 * by creating several proxy instances of the same view and counting
 * references to the proxy instances. Proxy instances are discarded
 * by using garbage collection.
 */
public class DefaultKnowledgeBaseViewPool
    implements KnowledgeBaseViewPool, Serviceable, Initializable, KnowledgeBaseDependent, Startable
{
    /**
     * These three services are filled by service and must be set before initialize, createView or
     * any sweep uses them.
     */
    private KnowledgeBaseProvider kbProvider ;
    private Scheduler scheduler ;
    private Synchronizer synchronizer ;

    /**
     * Passed to each factory; every view in the pool was built from the current value, since a
     * change clears the pool.
     */
    private KnowledgeBaseDocument kb ;
    /**
     * Factories in registration order; createView uses the first one that returns a non-null view.
     */
    private ArrayList factories = new ArrayList() ;
    private HashMap views = new HashMap() ;

    /**
     * Delay between sweeps in milliseconds, 10 s; gcInterval is the minimum gap between forced
     * collections, 60 s.
     */
    private int sweepInterval = 10 * 1000 ;
    private int gcInterval = 60 * 1000 ;
    private DeadViewRemoval butcher = new DeadViewRemoval() ;
    private boolean active = false ;

    static Logger logger = Logger.getLogger("com.sellenia.knowledgebase.pool") ;

    WatchDog createdViewsWatch = new WatchDog("ViewPool: created", 0, 10, 10, 2*1000) ;
    WatchDog viewCountWatch = new WatchDog("ViewPool: views", 0, 10, 10, 2*1000) ;
    WatchDog destroyedViewsWatch = new WatchDog("ViewPool: destroyed", 0, 10, 10, 2*1000) ;

    class DeadViewRemoval extends TimedOperation {
        long lastGC = System.currentTimeMillis() ;

        public void perform() {
            long now = System.currentTimeMillis() ;
            // With lastGC at 0 and sweeps at each multiple of 10000 ms, the check first passes at
            // 70000, since 60000 is not greater than 60000. The collection gives unreachable
            // proxies a chance to be finalized before the scan below.
            if(now - lastGC > gcInterval) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Collecting garbages") ;
                }
                Runtime.getRuntime().gc() ;
                lastGC = now ;
            }
            removeDeadViews() ;
            scheduleButcher() ;
        }
    }

    private synchronized void removeDeadViews() {
        if(logger.isDebugEnabled()) {
            logger.debug("Removing dead views (total: " + views.size() + ")") ;
        }
        // Created only at the first dead entry; removals go to this copy so the iteration over
        // views is not disturbed, and views is replaced only when something was removed.
        HashMap alive = null ;
        Iterator iter = views.values().iterator() ;
        while(iter.hasNext()) {
            KnowledgeBaseViewEntry entry = (KnowledgeBaseViewEntry)iter.next() ;
            if(entry.isDead()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Removing unused view " + entry.key) ;
                }
                destroyedViewsWatch.updateValue(1) ;
                // Freezes the real shared view, not a proxy, whose freeze only logs; clearing the
                // field drops the entry's hold on the view.
                entry.view.freeze() ;
                entry.view = null ;
                if(alive == null) {
                    alive = new HashMap(views) ;
                }
                alive.remove(entry.key) ;
            }
        }
        if(alive != null) {
            views = alive ;
        }
        viewCountWatch.setValue(views.size()) ;
    }

    private void scheduleButcher() {
        // All three must hold; once the pool is empty the sweep stops, and the next createView
        // that adds a view restarts it.
        if(active && views.size() > 0 && !butcher.isScheduled()) {
            scheduler.scheduleOperationAfter(butcher, sweepInterval) ;
        }
    }

    //
    // implements Serviceable
    //

    public void service(ServiceManager manager) throws ServiceException {
        scheduler = (Scheduler)manager.lookup(Scheduler.ROLE) ;
        kbProvider = (KnowledgeBaseProvider)manager.lookup(KnowledgeBaseProvider.ROLE) ;
        synchronizer = (Synchronizer)manager.lookup(Synchronizer.ROLE) ;
    }

    //
    // implements Initializable
    //

    public void initialize() throws Exception {
        // Registers with the provider as a KnowledgeBaseDependent; needs kbProvider from service.
        kbProvider.register(this) ;
    }

    //
    // implements KnowledgeBaseDependent
    //

    public synchronized void setKnowledgeBase(KnowledgeBaseDocument knowledgeBaseDocument) {
        // ObjectUtils.equals treats two nulls as equal and a single null as different, so the
        // first non-null knowledge base also clears views made with none.
        if(!ObjectUtils.equals(kb, knowledgeBaseDocument)) {
            destroyViews() ;
            kb = knowledgeBaseDocument ;
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("Same KB given to viewPool twice") ;
            }
        }
    }

    /**
     * Takes no lock of its own and relies on the caller holding the pool's monitor, as
     * setKnowledgeBase does; views are frozen whatever their reference count.
     */
    void destroyViews() {
        Iterator iter = views.values().iterator() ;
        while(iter.hasNext()) {
            KnowledgeBaseViewEntry entry = (KnowledgeBaseViewEntry)iter.next() ;
            destroyedViewsWatch.updateValue(1) ;
            entry.view.freeze() ;
            entry.view = null ;
        }
        views.clear() ;
        viewCountWatch.setValue(0) ;
    }

    //
    // implements Startable
    //

    public void start() throws Exception {
        active = true ;
    }

    /**
     * Does not cancel a sweep that is already scheduled; it only stops the next one from being
     * scheduled.
     */
    public void stop() throws Exception {
        active = false ;
    }


    //
    // implements KnowledgeBaseViewPool
    //

    public synchronized KnowledgeBaseView createView(Object key) {
        // An existing entry is shared; every call, hit or miss, still gets its own proxy.
        KnowledgeBaseViewEntry entry = (KnowledgeBaseViewEntry)views.get(key) ;
        if(entry == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("View for key " + key + " not found, creating one") ;
            }
            for(int i=0; i < factories.size(); i++) {
                KnowledgeBaseViewFactory factory = (KnowledgeBaseViewFactory)factories.get(i) ;
                KnowledgeBaseView view = factory.createView(key, kb) ;
                if(view != null) {
                    // Only views of this class receive the synchronizer; others are pooled
                    // unchanged.
                    if(view instanceof AbstractKnowledgeBaseView) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Setting synchronizer for view " + key) ;
                        }
                        ((AbstractKnowledgeBaseView)view).setSynchronizer(synchronizer) ;
                    }
                    entry = new KnowledgeBaseViewEntry(key, view) ;
                    views.put(key, entry) ;
                    createdViewsWatch.updateValue(1) ;
                    viewCountWatch.updateValue(1) ;
                    scheduleButcher() ;
                    break ;
                }
            }
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("View for key " + key + " existed, sharing it") ;
            }
        }
        // No factory produced a view, or none is registered; nothing is stored and the caller gets
        // null.
        if(entry == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Creating view " + key + " failed") ;
            }
            return null ;
        }
        // The proxy raises the entry's reference count inside this synchronized method. A sweep
        // takes the same lock, so it cannot see the new entry at zero and drop it.
        KnowledgeBaseViewProxy proxy = new KnowledgeBaseViewProxy(entry) ;
        if(logger.isDebugEnabled()) {
            logger.debug("Created proxy " + proxy + " for view " + key) ;
        }
        return proxy ;
    }

    public void register(KnowledgeBaseViewFactory factory) {
        synchronized(factories) {
            factories.add(factory) ;
        }
    }
}
