package com.sellenia.knowledgebase.imp;

import com.sellenia.knowledgebase.Value;
import com.sellenia.knowledgebase.Variable;
import com.sellenia.knowledgebase.value.DiscreteValue;
import com.sellenia.knowledgebase.value.FactDomainImp;

import java.util.HashMap;

/**
 *  A KnowledgeBaseIndex implementation for discrete valued variables.
 */
public class DiscreteKnowledgeBaseIndex extends KnowledgeBaseIndex {
	private HashMap mapping;

	/**
	 *  Default constructor. Leaves the knowledge base, variable and mapping unset.
	 */
	public DiscreteKnowledgeBaseIndex() {
		super(null,null);
	}

	/**
	 *  Constructor.
	 */
	public DiscreteKnowledgeBaseIndex(KnowledgeBaseImp kb, Variable variable) {
		super(kb, variable);
		this.mapping = new HashMap();
	}

	/**
	 *  Returns the KnowledgeBaseSubset for the given value, creating and
	 *  registering it on first use.
	 */
	public KnowledgeBaseSubset getSubset(Value value) {
		// Values are map keys, so equal values share one subset; lookup depends on the value's
		// equals and hashCode.
		KnowledgeBaseSubset subset = (KnowledgeBaseSubset)mapping.get(value);
		if (subset == null) {
			FactDomainImp domain = new FactDomainImp();
			// Only discrete values can be indexed here; any other value fails this cast before
			// anything is registered or cached.
			domain.include(variable, (DiscreteValue)value);
			subset = new KnowledgeBaseSubset(kb, domain);
			// Registered under the root before caching, so every subset this returns is reachable
			// from the root.
			kb.addSubset(subset);
			mapping.put(value, subset);
		}
		return subset;
	}
}
