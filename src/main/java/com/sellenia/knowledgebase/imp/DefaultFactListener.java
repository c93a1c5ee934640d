/*
 * Passes each fact addition or removal on to every listener the given subset reports through
 * getAllListeners, in that set's iteration order. The set is read again on each call, so listeners
 * added between calls are reached.
 */
package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.FactListener;

import java.util.Iterator;

public class DefaultFactListener implements FactListener {
   public void factAdded(KnowledgeBaseSubset knowledgeBaseSubset, AssignmentChain chain) {
      for (Iterator i = knowledgeBaseSubset.getAllListeners().iterator(); i.hasNext();) {
         FactListener listener = (FactListener) i.next();
         listener.factAdded(knowledgeBaseSubset, chain);
      }
   }

   public void factRemoved(KnowledgeBaseSubset knowledgeBaseSubset, AssignmentChain chain) {
      for (Iterator i = knowledgeBaseSubset.getAllListeners().iterator(); i.hasNext();) {
         FactListener listener = (FactListener) i.next();
         listener.factRemoved(knowledgeBaseSubset, chain);
      }
   }

}
