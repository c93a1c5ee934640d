/*
 * Wraps a request to include or exclude a single discrete value in a value group as an operation
 * object; it rejects null inputs at construction and dispatches on its flag when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.value.DiscreteValue;

public class IncludeValue implements KnowledgeBaseOperation {

  private ValueGroup group;
  private DiscreteValue value;
  private boolean include;

  public IncludeValue(ValueGroup group, DiscreteValue value, boolean include) {

    // Failing early here means perform and toString can use group and value without null checks.
    if (group == null || value == null) {
      throw new IllegalArgumentException();
    }

    this.group = group;
    this.value = value;
    this.include = include;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // A true flag calls include and a false flag calls exclude, each with the same group and
    // value.
    if (include) {
      kb.getValueGroupingManager().include(group, value);
    } else {
      kb.getValueGroupingManager().exclude(group, value);
    }
  }

  public String toString() {
    // Relies on the constructor's guarantee that group is non-null before calling getName.
    return "Include(" + group.getName() + "," + value + "," + include + ")";
  }

}
