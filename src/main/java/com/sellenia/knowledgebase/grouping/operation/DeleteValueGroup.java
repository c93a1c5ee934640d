/*
 * Wraps a request to delete a value group as an operation object; perform passes the stored group
 * straight to the grouping manager's deleteGroup.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class DeleteValueGroup implements KnowledgeBaseOperation {

  protected ValueGroup group;

  public DeleteValueGroup(ValueGroup group) {
    this.group = group;
  }

  public void perform(
      KnowledgeBase kb, 
      KnowledgeBaseTransaction transaction) {

    // No checks are made first, so a null or already deleted group reaches the manager as given.
    kb.getValueGroupingManager().deleteGroup(group);
  }

}
