/*
 * Wraps a request to clear one value group as an operation object, handing the stored group to the
 * grouping manager's clearGroup when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class ClearValueGroup implements KnowledgeBaseOperation {

  private ValueGroup group;

  public ClearValueGroup(ValueGroup group) {
    this.group = group;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    kb.getValueGroupingManager().clearGroup(group);
  }

  /**
   * Display label built from the group's own string form, so its text depends on
   * ValueGroup.toString.
   */
  public String toString() {
    return "ClearGroup(" + group + ")";
  }

}
