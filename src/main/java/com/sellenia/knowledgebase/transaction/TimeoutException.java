package com.sellenia.knowledgebase.transaction;

/**
 * Exception thrown on queue timeout. 
 */
public class TimeoutException extends Exception {

}
