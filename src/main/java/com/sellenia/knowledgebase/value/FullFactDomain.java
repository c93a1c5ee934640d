/*
 * Fact domain that holds everything: every containment, inclusion and evaluation test returns
 * true. The value domain it reports for a variable is a fresh one built by the variable itself
 * through createDomain.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

public class FullFactDomain implements FactDomain {

	public boolean includes(FactDomain domain) {
		return true;
	}

	public boolean contains(AssignmentChain chain) {
		return true;
	}

	public boolean contains(Fact fact) {
		return true;
	}

	public boolean evaluate(Fact fact) {
		return true;
	}
	
	public ValueDomain getValueDomain(Variable variable) {
		return variable.createDomain();
	}

	public String toString() {
		return "FULL";
	}
}
