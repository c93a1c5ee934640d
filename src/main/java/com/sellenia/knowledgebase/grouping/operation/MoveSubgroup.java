/*
 * Wraps a request to move a subgroup from one parent group to another as an operation object,
 * forwarding all three groups to the grouping manager's moveSubgroup when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class MoveSubgroup implements KnowledgeBaseOperation {

  private ValueGroup oldParent;
  private ValueGroup newParent;
  private ValueGroup movedGroup;

  /**
   * No argument is checked here; nulls travel through to the manager unchanged.
   */
  public MoveSubgroup(ValueGroup oldParent, ValueGroup newParent, ValueGroup movedGroup) {
    this.oldParent = oldParent;
    this.newParent = newParent;
    this.movedGroup = movedGroup;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {
    
    // The move is made as one manager call rather than a separate remove and add.
    kb.getValueGroupingManager().moveSubgroup(oldParent, newParent, movedGroup);
  }

}
