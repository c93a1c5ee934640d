package com.sellenia.knowledgebase;

import com.sellenia.knowledgebase.imp.KnowledgeBaseSubset;

/**
 * Notified about one knowledge base subset. Registered per fact domain through
 * KnowledgeBase.addFactListener.
 */
public interface FactListener {

	/**
	 * Notifies this observer that a fact has been added to content
	 * of the knowledge base subset.
	 * 
	 * @param subset the subset to which a fact was added.
	 * @param fact the fact which was added to subset.
	 */
	void factAdded(KnowledgeBaseSubset subset, AssignmentChain fact);

	/**
	 * Notifies this observer that a fact has been removed from
	 * this knowledge base subset.
	 * 
	 * @param subset the subset from which a fact was removed.
	 * @param fact the fact which was removed from subset.
	 */
	void factRemoved(KnowledgeBaseSubset subset, AssignmentChain fact);
}
