package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBasePredicate;
import com.sellenia.undo.Undoable;

import java.util.List;

import org.apache.commons.collections.Closure;

/**
 * This interface represents transaction.
 */
public interface KnowledgeBaseTransaction extends Undoable {

  /**
   * Operations run in the order added, each removed from the transaction as it runs.
   */
  void addOperation(KnowledgeBaseOperation operation);
  
  void addOperations(List operations);
  
  void removeOperation(KnowledgeBaseOperation operation);
  
  public boolean isScheduled();
 
  /**
   * Returns the occured events after perform is finished. 
   * Don't call this before perform is finished (use transactionListener for this) 
   */
  List getOccuredEvents();
  void addEvent(TransactionEvent event);
  boolean hasThisEventOccured(Class eventClass);
  void addEventListener(TransactionEventListener listener);
  
  /**
   * Queues the transaction, or marks it committed at once when it has no operations.
   */
  void requestCommit();
  
  /**
   * This method blocks until this transaction is ready (committed)
   */
  void waitUntilReady();

  boolean isCommitted();
  
  /**
   * Sets the predicate which is evaluated against kb before 
   * running the operations in this transaction
   */
  void setPreCondition(KnowledgeBasePredicate precondition);
  
  /**
   * Closures are only stored here. The implementation runs them in executePostActions, which
   * perform does not call.
   */
  void addPostAction(Closure closure);

  /**
   * Data is used to communicate back the result (e.g. setData(kb.getUnique(chain); ). 
   */
  void setData(Object data);
  
  Object getData();
  
  /**
   * Adds one knowledgeBase operation which should be run if this command should be undoed.
   * The operation generates events which can be used with transaction event listeners.   
   */
  void addUndoOperation(KnowledgeBaseOperation undoOper);
  
  boolean hasSomethingToUndo();
  
}
