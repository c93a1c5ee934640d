/*
 * Wraps a request to rename a value group as an operation object, holding the group and its new
 * name until perform hands both to the grouping manager.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class RenameValueGroup implements KnowledgeBaseOperation {

  private ValueGroup group;
  private String newName;

  public RenameValueGroup(ValueGroup group, String newName) {
    this.group = group;
    this.newName = newName;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // The new name is passed through unchecked; any uniqueness or empty-name rules belong to
    // renameGroup.
    kb.getValueGroupingManager().renameGroup(group, newName);
  }
}
