/*
 * Resolves a term's field coding in two steps: the vocabulary service names the term's type, then
 * the subclass-filled typeCodings table turns that name into a FieldCoding, which DefaultCoding
 * caches. Both services come from the Avalon service manager in service(). initialize() then
 * registers this coding with the coding service, so service() has to run first.
 */
package com.sellenia.coding.imp;

import com.sellenia.coding.CodingService;
import com.sellenia.coding.FieldCoding;
import com.sellenia.term.Term;
import com.sellenia.vocabulary.VocabularyService;

import java.util.HashMap;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Coding implementation that uses a
 * VocabularyService to solve the Field coding for a given term.
 */
public abstract class VocabularyCoding extends DefaultCoding implements
		Serviceable, Initializable {

	private CodingService codingService;

	private VocabularyService vocabularyService;

	/**
	 * Maps type names to FieldCodings; createTypeParsers fills it during construction.
	 */
	protected HashMap typeCodings = new HashMap();

	public VocabularyCoding(short codingID, String codingName) {
		super(codingID, codingName);
		createTypeParsers();
	}

	/**
	 * A null type and a type missing from the table both give null.
	 */
	protected FieldCoding selectCoding(Term term) {
		String type = this.vocabularyService.getTermType(term);
		FieldCoding coding = (type != null) ? (FieldCoding) this.typeCodings
				.get(type) : null;
		return coding;
	}

	protected abstract void createTypeParsers();

	public void service(ServiceManager manager) throws ServiceException {
		this.codingService = (CodingService) manager
				.lookup(CodingService.ROLE);
		this.vocabularyService = (VocabularyService) manager
				.lookup(VocabularyService.ROLE);
	}

	public void initialize() throws Exception {
		codingService.register(this);
	}

}
