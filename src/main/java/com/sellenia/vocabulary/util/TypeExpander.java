package com.sellenia.vocabulary.util;

import com.sellenia.term.Term;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class responsible for expanding predefined and dynamic type terms
 * into real occurrence terms.
 *
 */
public class TypeExpander {

    private Map predefinedTypes = null;
    private Map dynamicTypes = null;
        
    public TypeExpander(Map predefinedTypes) {
        this.predefinedTypes = predefinedTypes;
        
        this.dynamicTypes = new HashMap();
    }
	
    /**
     * Replaces any earlier terms for the same typeID. The array is stored as given.
     */
    public void addDynamicType(int typeID, Term[] terms) {
        dynamicTypes.put(new Integer(typeID), terms);
    }
    
    /**
     * Filters out existing type terms from an array of terms, and returns 
     * the occurrence terms contained inside them instead.
     *
     * @param terms An array of terms.
     *
     * @return An array of terms where all type terms have been filtered out,
     *         or null if a type term cannot be expanded.
     */
    public Term[] expandTypes(Term[] terms) {
        // Order is kept and each type term is replaced in place by its contents. With 5 -> [X, Y]
        // in the predefined map, [A, type 5, B] becomes [A, X, Y, B]. Duplicates are kept, and
        // type terms inside a type are not expanded again.
        ArrayList expanded = new ArrayList();
		
        for (int i = 0; i < terms.length; i++) {
            switch (terms[i].getVocabularyID()) {
            case 1: // predefined type vocabulary
                if (!expandType(terms[i].getTermID(), predefinedTypes, expanded))
                    /* No matching predefined type found, skip this event */
                    return null;
                break;

            case 3: // dynamic type vocabulary
                if (!expandType(terms[i].getTermID(), dynamicTypes, expanded))
                    /* No matching dynamic type found, skip this event */
                    return null;
                break;

            default:
                expanded.add(terms[i]);
            }
        }
		
        return (Term[])expanded.toArray(new Term[expanded.size()]);
    }
	
    /* Helper method which looks up the occurrence terms contained inside a
     * type by its ID, and adds them to the given list. Returns false if the
     * type map is missing or does not contain the type. */
    public boolean expandType(int typeID, Map types, List expanded) {
        if (types == null)
            return false;
		
        Term[] typeTerms = (Term [])types.get(new Integer(typeID));
		
        if (typeTerms == null)
            return false;

        for (int j = 0; j < typeTerms.length; j++)
            expanded.add(typeTerms[j]);
		
        return true;
    }

}
