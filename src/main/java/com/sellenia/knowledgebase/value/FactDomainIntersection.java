package com.sellenia.knowledgebase.value;

import com.sellenia.knowledgebase.AssignmentChain;
import com.sellenia.knowledgebase.Fact;
import com.sellenia.knowledgebase.FactDomain;
import com.sellenia.knowledgebase.ValueDomain;
import com.sellenia.knowledgebase.Variable;

/** <p>
  * A FactDomainIntersection containes a collection of factdomains.
  * It contains a fact, only if all the domains it contains contain the fact. <br>
  * It is analogous to logical operator AND.
  * </p>
  */
public class FactDomainIntersection implements FactDomain {

	/** FactDomains in a array */
	private FactDomain[] domains;

	/**
	 * Constructs new empty FactDomainIntersection
	 */
	public FactDomainIntersection() {		
		this.domains = new FactDomain[0];
	}

	/**
	 * Constructs a new FactDomainIntersection with domains provided.
	 * @param domains
	 */
	public FactDomainIntersection(FactDomain[] domains) {
		// Stores the array as given. Later changes to the caller's array change this intersection.
		this.domains = domains;
	}
	
	/**
	 * @see com.sellenia.knowledgebase.FactDomain#contains(com.sellenia.knowledgebase.AssignmentChain)
	 */
	public boolean contains(AssignmentChain assignments) {
		// With no member domains, everything is contained, as for an empty AND.
		for (int i = 0; i < domains.length; i++) {
			if (!domains[i].contains(assignments)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @see com.sellenia.knowledgebase.FactDomain#contains(com.sellenia.knowledgebase.Fact)
	 */
	public boolean contains(Fact facts) {
		for (int i = 0; i < domains.length; i++) {
			if (!domains[i].contains(facts)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @see com.sellenia.knowledgebase.FactDomain#includes(com.sellenia.knowledgebase.FactDomain)
	 */
	public boolean includes(FactDomain domain) {
		for (int i = 0; i < domains.length; i++) {
			if (!domains[i].includes(domain)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @see com.sellenia.knowledgebase.FactDomain#getValueDomain(com.sellenia.knowledgebase.Variable)
	 */
	public ValueDomain getValueDomain(Variable variable) {
		// Returns null if any member leaves the variable unconstrained, or if there are no
		// members. Otherwise it returns the intersection of all member domains, e.g. {a,b} and
		// {b,c} give {b}.
		ValueDomain domain = null;
		for (int i = 0; i < domains.length; i++) {
			ValueDomain d = domains[i].getValueDomain(variable);
			if (d == null) {
				return null;
			} else {
				if (i == 0) {
					// The first domain is used as returned, not copied. Later members only yield
					// new intersection objects.
					domain = d;
				} else {
					domain = domain.intersection(d);
				}
			}
		}
		return domain;
	}

	/**
	 * @see com.sellenia.knowledgebase.FactDomain#evaluate(com.sellenia.knowledgebase.Fact)
	 */
	public boolean evaluate(Fact fact) {
		for (int i = 0; i < domains.length; i++) {
			if (!domains[i].evaluate(fact)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("(");
		for (int i = 0; i < domains.length; i++) {
			if (i > 0) {
				buf.append("&");
			}
			buf.append(domains[i].toString());
		}
		buf.append(")");
		return buf.toString();
	}

}
