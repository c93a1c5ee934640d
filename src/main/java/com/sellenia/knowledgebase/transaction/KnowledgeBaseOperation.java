package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;

/**
 * This interface represents one operation to knowledgebase.
 * 
 * @see KnowledgeBaseTransaction
 */
public interface KnowledgeBaseOperation {

  /**
   * Actually performs this operation
   * @param knowledgeBase The knowledgeBase.
   * @param transaction The knowledgeBaseTransaction this operation is attached to.
   */
  public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction);

}
