/*
 * Runs a value operation over the unique values through KnowledgeBaseImp.forEachUnique and stores
 * the boolean that call returns as the transaction's data.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;
import com.sellenia.knowledgebase.ValueOperation;
import com.sellenia.knowledgebase.imp.KnowledgeBaseImp;

/**
* Operation. Performs an operation for all the unique values.
*/
public class ForEachUnique implements KnowledgeBaseOperation
{
    protected ValueOperation operation;

    public ForEachUnique(ValueOperation operation)
    {
        this.operation = operation;
    }

    public void perform(KnowledgeBase knowledgeBase,
                        KnowledgeBaseTransaction transaction)
    {
        boolean returnValue = ((KnowledgeBaseImp)knowledgeBase).forEachUnique(operation);
        // Boxed as a Boolean so the caller can read it from the transaction's generic data.
        transaction.setData(new Boolean(returnValue));
    }
}
