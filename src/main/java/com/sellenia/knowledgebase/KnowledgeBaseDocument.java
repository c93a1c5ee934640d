package com.sellenia.knowledgebase;

import com.sellenia.document.Document;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseOperation;
import com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction;
import com.sellenia.knowledgebase.transaction.NotifyOperation;
import com.sellenia.knowledgebase.value.UniqueValue;

/**
 * Knowledge base used directly as a document. A knowledge
 * base document allows the usage of
 * {@link com.sellenia.knowledgebase.transaction.KnowledgeBaseTransaction}s
 * for accessing and modifying the knowledge base.
 */
public interface KnowledgeBaseDocument extends KnowledgeBase, Document {

	/**
	 * schedule(oper) also returns the transaction used to run the single operation.
	 */
	KnowledgeBaseTransaction createTransaction();
	
	/**
	 * Schedules specified operation for processing.
	 * 
	 * @param oper operation to process.
	 * @return transaction used for scheduling the operation.
	 */
	KnowledgeBaseTransaction schedule(KnowledgeBaseOperation oper);
	
	void scheduleNotification(NotifyOperation oper);
	
	/**
	 * In every getUnique overload, create says whether a missing unique value may be created. The
	 * five-argument form documents all the parameters.
	 */
	UniqueValue getUnique(AssignmentChain chain, boolean create);
	
	UniqueValue getUnique(AssignmentChain chain, Variable uniqueVariable, boolean create);
	
	UniqueValue getUnique(Variable variable, Value inInstance, boolean create);
	
	UniqueValue getUnique(Variable variable, Value inInstance, Variable uniqueProperty, boolean create);
	
	UniqueValue getUnique(Variable variable, Value inInstanceValue, AssignmentChain chain, boolean create);
	
	/**
	 * Finds unique value.
	 * 
	 * @param variable the variable of the instance.
	 * @param inInstanceValue the value of the instance.
	 * @param chain the assignment chain to match.
	 * @param uniqueProperty the unique property variable.
	 * @param create whether the unique value may be created.
	 * @return unique value, which was found or created.
	 */
	UniqueValue getUnique(Variable variable, Value inInstanceValue, AssignmentChain chain, Variable uniqueProperty, boolean create);

}
