package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;

/**
 *  Base class for knowledge base indexes.
 */
public abstract class KnowledgeBaseIndex {
	protected KnowledgeBaseImp kb;
	protected Variable variable;

	/**
	 *  Constructor.
	 */
	public KnowledgeBaseIndex(KnowledgeBaseImp kb, Variable variable) {
		// Subclasses read kb and variable directly; both are null when built through a no-argument
		// subclass constructor.
		this.kb = kb;
		this.variable = variable;
	}

	/**
	 *  Variable used for indexing.
	 */
	public Variable getVariable() {
		return variable;
	}

	/**
	 *  Returns the KnowledgeBaseSubset for the given value.
	 */
	public abstract KnowledgeBaseSubset getSubset(Value value);
}
