/*
 * Contract for a step that delivers itself to a given listener object.
 */
package com.sellenia.knowledgebase.transaction;

public interface Notification {
  public void perform(Object listener);
}
