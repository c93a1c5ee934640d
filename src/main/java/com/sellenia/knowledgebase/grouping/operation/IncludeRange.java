/*
 * Wraps a request to include a value range in a value group, or to exclude it, as an operation
 * object dispatched to the grouping manager when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.value.ValueRange;

public class IncludeRange implements KnowledgeBaseOperation {

  private ValueGroup group;
  private ValueRange range;
  /**
   * Picks the manager call in perform: true calls include(group, range), false calls
   * exclude(group, range).
   */
  private boolean include;

  public IncludeRange(ValueGroup group, ValueRange range, boolean include) {
    this.group = group;
    this.range = range;
    this.include = include;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // The range object is passed through unchanged; any bounds checking is left to the manager.
    if (include) {
      kb.getValueGroupingManager().include(group, range);
    } else {
      kb.getValueGroupingManager().exclude(group, range);
    }
  }
  
}
