/*
 * Wraps a request to place one value group beneath another as an operation object; perform
 * forwards both stored groups unchanged to the knowledge base's value grouping manager.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class AddSubgroup implements KnowledgeBaseOperation {

  private ValueGroup parent;
  private ValueGroup child;

  public AddSubgroup(ValueGroup parent, ValueGroup child) {
    this.parent = parent;
    this.child = child;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // The transaction argument is not consulted here; the manager call carries the whole effect.
    kb.getValueGroupingManager().addSubgroup(parent, child);
  }

}
