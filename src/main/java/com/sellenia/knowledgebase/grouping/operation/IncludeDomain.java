/*
 * Wraps a request to include a whole value domain in a value group, or to exclude it, as an
 * operation object dispatched to the grouping manager when performed.
 */
package com.sellenia.knowledgebase.grouping.operation;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.grouping.ValueGroup;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;

public class IncludeDomain implements KnowledgeBaseOperation {

  private ValueGroup group;
  private ValueDomain domain;
  /**
   * Chooses the manager method in perform: true calls include, false calls exclude, each with the
   * same group and domain.
   */
  private boolean include;

  public IncludeDomain(ValueGroup group, ValueDomain domain, boolean include) {
    this.group = group;
    this.domain = domain;
    this.include = include;
  }

  public void perform(
      KnowledgeBase kb,
      KnowledgeBaseTransaction transaction) {

    // Only one of the two manager calls runs per perform, so a single operation never both
    // includes and excludes.
    if (include) {
      kb.getValueGroupingManager().include(group, domain);
    } else {
      kb.getValueGroupingManager().exclude(group, domain);
    }
  }
  
}
