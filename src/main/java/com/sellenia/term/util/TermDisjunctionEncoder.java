/*
 * Converts TermDisjunction to and from EncodedTermDisjunction for the object encoder service.
 * Avalon calls service first to look up the coding and encoder services, then initialize registers
 * this encoder for TermDisjunction, which needs encoderService already set. Encoding turns each
 * conjunction into an array of predicate type bytes plus one tuple of term and value pairs built
 * with the Coding; decoding parses the tuple back and pairs its entries with the bytes by
 * position.
 */
package com.sellenia.term.util;

import com.sellenia.coding.Coding;
import com.sellenia.coding.CodingService;
import com.sellenia.coding.util.TupleBuilder;
import com.sellenia.coding.util.TupleParser;
import com.sellenia.encoded.EncodedTermConjunction;
import com.sellenia.encoded.EncodedTermDisjunction;
import com.sellenia.factory.ObjectEncoder;
import com.sellenia.factory.ObjectEncoderService;
import com.sellenia.memory.Index;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;
import com.sellenia.term.statement.TermConjunction;
import com.sellenia.term.statement.TermDisjunction;
import com.sellenia.term.statement.TermPredicate;
import com.sellenia.util.filter.EqualsFilter;
import com.sellenia.util.filter.GreaterFilter;
import com.sellenia.util.filter.LessFilter;
import com.sellenia.util.filter.NotEqualsFilter;
import com.sellenia.util.filter.PredicateFilter;
import com.sellenia.util.filter.RegularExpressionFilter;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

public class TermDisjunctionEncoder implements ObjectEncoder, Serviceable,
        Initializable {

    private ObjectEncoderService encoderService;

    private CodingService codingService;

    /**
     * Stays null until given by the constructor or by the first getCoding call; after that the
     * same Coding is reused for every tuple.
     */
    private Coding coding = null;

    public TermDisjunctionEncoder() {
    }

    /**
     * With a coding given here, getCoding never touches codingService; service and initialize are
     * still needed for registration.
     */
    public TermDisjunctionEncoder(Coding coding) {
        this.coding = coding;
    }

    public void service(ServiceManager manager) throws ServiceException {
        this.codingService = (CodingService) manager
                .lookup(CodingService.ROLE);
        this.encoderService = (ObjectEncoderService) manager
                .lookup(ObjectEncoderService.ROLE);
    }

    public void initialize() throws Exception {
        encoderService.register(TermDisjunction.class, this);
    }

    /**
     * Fetches the default coding lazily; with the no-argument constructor this needs service to
     * have run first, or codingService is still null.
     */
    private Coding getCoding() {
        if (coding == null) {
            coding = codingService.getCoding(CodingService.DEFAULT_CODING_ID);
        }
        return coding;
    }

    /**
     * A null object encodes to an empty EncodedTermDisjunction; otherwise conjunctions are encoded
     * in their original order, so decode rebuilds them at the same positions.
     */
    public Object encode(Object object, Index index) {
        if (object == null) {
            return new EncodedTermDisjunction();
        }
        TermDisjunction disjunction = (TermDisjunction) object;
        TermConjunction[] conjunctions = disjunction.getConjunctions();
        EncodedTermConjunction[] encodedConjunctions = new EncodedTermConjunction[conjunctions.length];
        for (int i = 0; i < conjunctions.length; i++) {
            encodedConjunctions[i] = encode(conjunctions[i]);
        }
        return new EncodedTermDisjunction(encodedConjunctions);
    }


    /**
     * For each predicate the filter's type byte goes to predicateTypes[i] and its term and value
     * are added to the tuple, so two predicates give a two-byte array and two tuple entries;
     * decode relies on this shared order to reunite each type with its term.
     */
    private EncodedTermConjunction encode(TermConjunction conjunction) {
        TermPredicate[] predicates = conjunction.getPredicates();
        byte[] predicateTypes = new byte[predicates.length];
        TupleBuilder builder = new TupleBuilder(getCoding());
        for (int i = 0; i < predicates.length; i++) {
            TermPredicate pred = predicates[i];
            PredicateFilter filter = pred.getFilter(); 
            predicateTypes[i] = filter.getPredicateType();
            builder.addTerm(pred.getTerm(), filter.getValue());
        }
        return new EncodedTermConjunction(predicateTypes, builder.createTuple());
    }

    /**
     * A null object decodes to an empty TermDisjunction, which evaluates to true; otherwise each
     * encoded conjunction is decoded in order.
     */
    public Object decode(Object object, Index index) {
        if (object == null) {
            return new TermDisjunction();
        }
        EncodedTermDisjunction encodedDisjunction = (EncodedTermDisjunction) object;
        EncodedTermConjunction[] encodedConjunctions = encodedDisjunction.getConjunctions();
        TermConjunction[] conjunctions = new TermConjunction[encodedConjunctions.length];
        for (int i = 0; i < conjunctions.length; i++) {
            conjunctions[i] = decode(encodedConjunctions[i]);
        }
        return new TermDisjunction(conjunctions);
    }

    /**
     * Parses the tuple into a TermMap and rebuilds one TermPredicate per type byte, taking term
     * and value from the map entry at the same index.
     */
    private TermConjunction decode(EncodedTermConjunction encodedConjunction) {
        byte[] predicateTypes = encodedConjunction.getPredicates();
        TupleParser parser = new TupleParser(getCoding());
        TermMap termMap = parser.parseTuple(encodedConjunction.getTuple());
        TermPredicate[] predicates = new TermPredicate[predicateTypes.length];
        for (int i = 0; i < predicates.length; i++) {
            // Relies on entry i being the pair added for predicate i during encoding.
            TermMapEntry e = termMap.get(i);
            Term term = e.getKey();
            Object value = e.getValue();
            Object o = null;
            // predicate type codes as stored in the encoded conjunction
            switch (predicateTypes[i]) {
		            // Each code wraps the decoded value in its filter class; the regular
		            // expression case casts the value to String, so a non-string value there
		            // throws ClassCastException.
		            case 1 : o = new EqualsFilter(value);break;
		            case 2 : o = new NotEqualsFilter(value);break;
		            case 3 : o = new LessFilter(value);break;
		            case 5 : o = new GreaterFilter(value);break;
		            case 7 : o = new RegularExpressionFilter((String) value);break;
		            // A code with no case, such as 4 or 6, aborts the decode of the whole
		            // disjunction.
		            default : throw new RuntimeException("No predicatetype: " + predicateTypes[i] + " implemented!");
	            }
            predicates[i] = new TermPredicate(term, (PredicateFilter)o);
        }
        return new TermConjunction(predicates);
    }

}
