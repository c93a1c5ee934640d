package com.sellenia.knowledgebase.pool;

import com.sellenia.knowledgebase.KnowledgeBaseView;

/**
 * Holds a view which is shared between multiple proxies.
 * The proxies are garbage collected so the references
 * to this instance gets zero if the view is not
 * used anymore.
 */
class KnowledgeBaseViewEntry {

    Object key ;
    KnowledgeBaseView view ;
    /**
     * Number of live proxies. It starts at 0, so the entry counts as dead until its first proxy is
     * constructed.
     */
    private int references = 0 ;

    KnowledgeBaseViewEntry(Object key, KnowledgeBaseView view) {
        this.key = key ;
        this.view = view ;
    }

    /**
     * A dead entry is removed and its view frozen by the pool's next sweep.
     */
    synchronized boolean isDead() {
        return references == 0 ;
    }

    synchronized int addReference() {
        references++ ;
        if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
            DefaultKnowledgeBaseViewPool.logger.debug("Reference to view " + key + " added, total: " + references) ;
        }
        return references ;
    }

    /**
     * Returns the count after decrementing, so the caller can tell when it dropped the last
     * reference.
     */
    synchronized int removeReference() {
        references-- ;
        if(DefaultKnowledgeBaseViewPool.logger.isDebugEnabled()) {
            DefaultKnowledgeBaseViewPool.logger.debug("Reference to view " + key + " removed, total: " + references) ;
        }
        return references ;
    }
}
