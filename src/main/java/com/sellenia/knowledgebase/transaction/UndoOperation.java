/*
 * Knowledge base operation that undoes a fixed list of undoable operations in list order; for
 * example, [a, b] runs a.undo and then b.undo.
 */
package com.sellenia.knowledgebase.transaction;

import com.sellenia.knowledgebase.KnowledgeBase;

import java.util.List;

/**
 * 
 * @hidden
 */
public class UndoOperation implements KnowledgeBaseOperation {

	private UndoableKnowledgeBaseOperation[] operations;
	
	public UndoOperation(List undoables) {
		// Every list element must be an UndoableKnowledgeBaseOperation, or toArray throws
		// ArrayStoreException.
		operations = (UndoableKnowledgeBaseOperation[])undoables.toArray(new UndoableKnowledgeBaseOperation[undoables.size()]);
	}
	
	public void perform(KnowledgeBase knowledgeBase, KnowledgeBaseTransaction transaction) {
		for (int i = 0; i < operations.length; i++) {
			operations[i].undo(knowledgeBase);
		}
	}

}
