/*
 * Wraps a request to move one discrete value from a source group to a target group as an operation
 * object, handing all three to the grouping manager's moveValue when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.value.DiscreteValue;

public class MoveValue implements KnowledgeBaseOperation {

  private ValueGroup fromGroup;
  private ValueGroup toGroup;
  private DiscreteValue value;

  /**
   * Arguments are stored without validation, so any null reaches the manager.
   */
  public MoveValue(ValueGroup fromGroup, ValueGroup toGroup, DiscreteValue value) {
    this.fromGroup = fromGroup;
    this.toGroup = toGroup;
    this.value = value;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {
    
    // One manager call moves the value, with no separate exclude and include steps here.
    kb.getValueGroupingManager().moveValue(fromGroup, toGroup, value);
  }

}
