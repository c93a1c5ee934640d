/*
 * Service contract for the view pool: returns a view for a key, and takes factories that create
 * such views.
 */
package com.sellenia.knowledgebase.pool;

import com.sellenia.knowledgebase.KnowledgeBaseView;
import com.sellenia.knowledgebase.KnowledgeBaseViewFactory;

public interface KnowledgeBaseViewPool {
    public static final String ROLE = KnowledgeBaseViewPool.class.getName() ;

    public KnowledgeBaseView createView(Object key) ;

    public void register(KnowledgeBaseViewFactory factory) ;
}
