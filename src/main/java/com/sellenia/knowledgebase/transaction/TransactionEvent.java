package com.sellenia.knowledgebase.transaction;

/**
 * Event which happens during transaction. 
 * @hidden
 */
public interface TransactionEvent {

}
