/*
 * Forwards each view callback to the wrapped listener, passing the proxy view in place of the view
 * that fired it. Each call is bracketed by Spy.enter and Spy.exit under the listener's class name.
 */
package com.sellenia.knowledgebase.pool;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.monitor.Spy;

/**
 * A wrapper to view listeners added to the proxy view.
 * Notifications are passed on to the real listener with
 * the proxy view in place of the shared view.
 */
class KnowledgeBaseViewListenerProxy implements KnowledgeBaseViewListener {
    /**
     * Handed to realListener as the source view of every callback.
     */
    private KnowledgeBaseView proxyView ;
    private KnowledgeBaseViewListener realListener ;

    public KnowledgeBaseViewListenerProxy(KnowledgeBaseViewListener realListener, KnowledgeBaseView proxyView) {
        this.proxyView = proxyView ;
        this.realListener = realListener ;
    }

    /**
     * kbView, the view that fired, is ignored, so the listener only ever sees proxyView.
     */
    public void tupleAdded(KnowledgeBaseView kbView, Tuple tuple) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleAdded", realListener.getClass().getName()) ;
        realListener.tupleAdded(proxyView, tuple) ;
        Spy.exit(spyID) ;
    }

    public void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleRemoved", realListener.getClass().getName()) ;
        realListener.tupleRemoved(proxyView, tuple) ;
        Spy.exit(spyID) ;
    }

    /**
     * oldValues is passed on unchanged.
     */
    public void tupleChanged(KnowledgeBaseView kbView, Tuple tuple, Value[] oldValues) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleChanged", realListener.getClass().getName()) ;
        realListener.tupleChanged(proxyView, tuple, oldValues) ;
        Spy.exit(spyID) ;
    }
}
