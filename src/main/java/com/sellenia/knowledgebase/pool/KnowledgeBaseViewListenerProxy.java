package com.sellenia.knowledgebase.pool;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewListener;
import com.sellenia.knowledgebase.Tuple;
import com.sellenia.knowledgebase.Value;
import com.sellenia.monitor.Spy;

import java.lang.ref.WeakReference;

/**
 * A wrapper to view listeners added to the proxy view.
 * Notifications are passed on to the real listener with
 * the proxy view in place of the shared view. The proxy view is
 * held weakly so that the shared view does not keep it alive.
 */
class KnowledgeBaseViewListenerProxy implements KnowledgeBaseViewListener {
    private WeakReference proxyView ;
    private KnowledgeBaseViewListener realListener ;

    public KnowledgeBaseViewListenerProxy(KnowledgeBaseViewListener realListener, KnowledgeBaseView proxyView) {
        this.proxyView = new WeakReference(proxyView) ;
        this.realListener = realListener ;
    }

    public void tupleAdded(KnowledgeBaseView kbView, Tuple tuple) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleAdded", realListener.getClass().getName()) ;
        KnowledgeBaseView proxyView = (KnowledgeBaseView)this.proxyView.get() ;
        if(proxyView != null) {
            realListener.tupleAdded(proxyView, tuple) ;
        }
        Spy.exit(spyID) ;
    }

    public void tupleRemoved(KnowledgeBaseView kbView, Tuple tuple) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleRemoved", realListener.getClass().getName()) ;
        KnowledgeBaseView proxyView = (KnowledgeBaseView)this.proxyView.get() ;
        if(proxyView != null) {
            realListener.tupleRemoved(proxyView, tuple) ;
        }
        Spy.exit(spyID) ;
    }

    public void tupleChanged(KnowledgeBaseView kbView, Tuple tuple, Value[] oldValues) {
        int spyID = Spy.enter("KBViewListenerProxy.tupleChanged", realListener.getClass().getName()) ;
        KnowledgeBaseView proxyView = (KnowledgeBaseView)this.proxyView.get() ;
        if(proxyView != null) {
            realListener.tupleChanged(proxyView, tuple, oldValues) ;
        }
        Spy.exit(spyID) ;
    }
}
