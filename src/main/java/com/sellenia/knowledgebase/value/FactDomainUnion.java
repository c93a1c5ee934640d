/*
 * Combines several fact domains into one that answers yes whenever any member does. Each
 * membership and evaluation test stops at the first member that returns true. getValueDomain
 * instead visits every member and folds their value domains together with union.
 */
package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

public class FactDomainUnion implements FactDomain {
	
	/**
	 * Members are the array given to the constructor, held by reference.
	 */
	private FactDomain [] domains;

	public FactDomainUnion() {
	}
	
	public FactDomainUnion(FactDomain [] domains) {
		this.domains = domains;
	}
	
	public boolean contains(AssignmentChain chain) {
		for (int i = 0; i < domains.length; i++) {
			if (domains[i].contains(chain))
				return true;
		}
		
		return false;		
	}

	public boolean contains(Fact fact) {
		for (int i = 0; i < domains.length; i++) {
			if (domains[i].contains(fact))
				return true;
		}
		
		return false;
	}

	/**
	 * True when one single member includes the given domain. The union does not detect a domain
	 * that is covered only by several members together.
	 */
	public boolean includes(FactDomain domain) {
		for (int i = 0; i < domains.length; i++) {
			if (domains[i].includes(domain))
				return true;
		}
		
		return false;
	}

	public boolean evaluate(Fact fact) {
		for (int i = 0; i < domains.length; i++) {
			if (domains[i].evaluate(fact))
				return true;
		}
		
		return false;
	}

	/**
	 * Skips members that return null and unions the rest in array order. Example: members give A,
	 * null, B for a variable, so the result is A.union(B). With one hit that member's domain is
	 * returned as is, and with none the result is null.
	 */
	public ValueDomain getValueDomain(Variable variable) {
		ValueDomain domain = null;
		for (int i = 0; i < domains.length; i++) {
			ValueDomain d = domains[i].getValueDomain(variable);
			if (d != null) {
				if (domain != null)
					domain = domain.union(d);
				else
					domain = d;
			}
		}
		
		return domain;
	}
	
	/**
	 * Renders the members as (first|second|...).
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		for (int i = 0; i < domains.length; i++) {
			if (i > 0)
				buf.append("|");
			buf.append(domains[i].toString());
		}
		buf.append(")");
		
		return buf.toString();
	}
}
