package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.KnowledgeBaseDocument;

/**
 * Utilities relating to transactions. 
 */
public class TransactionUtils {

	/**
	 * Notify of queued operations. 
	 * 
	 * <p>This method schedules the specified notification to be performed when the knowledge base is up to date.
	 *  
	 * @param kb Knowledge base associated with the notification
	 * @param notify Operation to schedule 
	 */
	public static void notifyWhenUpToDate(final KnowledgeBaseDocument kb, final NotifyOperation notify) {
		// Wrapping the notification in an operation places it behind every operation scheduled
		// earlier, so it is queued only after they have run.
		kb.schedule(new KnowledgeBaseOperation() {
			public void perform(KnowledgeBase knowledgeBase,
					KnowledgeBaseTransaction transaction) {
				kb.scheduleNotification(notify);
			}
		});
	}
}
