/*
 * Vocabulary-driven coding registered under the legacy coding ID, whose table maps vocabulary type
 * names to field codings. Compared with SelleniaCoding, it has no BOOLEAN or STRINGDATA entry,
 * decodes FLOAT with NoromaaFloatFieldCoding, and maps STRING to StringDataFieldCoding.
 */
package com.sellenia.coding.imp;

import com.sellenia.coding.CodingService;
import com.sellenia.coding.fields.ByteFieldCoding;
import com.sellenia.coding.fields.DataFieldCoding;
import com.sellenia.coding.fields.DataRatesFieldCoding;
import com.sellenia.coding.fields.IPV4FieldCoding;
import com.sellenia.coding.fields.IntegerFieldCoding;
import com.sellenia.coding.fields.MacFieldCoding;
import com.sellenia.coding.fields.NetworkTypeFieldCoding;
import com.sellenia.coding.fields.NoromaaFloatFieldCoding;
import com.sellenia.coding.fields.PointArrayFieldCoding;
import com.sellenia.coding.fields.ShortFieldCoding;
import com.sellenia.coding.fields.StringDataFieldCoding;
import com.sellenia.coding.fields.WlanPrivacyCoding;

/**
 * This class holds all the types understood by the legacy coding
 */
public class NoromaaCoding extends VocabularyCoding {

	public NoromaaCoding() {
		super(CodingService.LEGACY_CODING_ID, "Legacy");
	}

	/**
	 * Runs from the VocabularyCoding constructor, before any initializer of this subclass, so it
	 * may touch only inherited state such as typeCodings, which already exists at that point.
	 */
	protected void createTypeParsers() {
		this.typeCodings.put("SHORT", new ShortFieldCoding());
		this.typeCodings.put("INT", new IntegerFieldCoding());
		this.typeCodings.put("FLOAT", new NoromaaFloatFieldCoding());
		this.typeCodings.put("BYTE", new ByteFieldCoding());
		this.typeCodings.put("STRING", new StringDataFieldCoding());
		this.typeCodings.put("MAC", new MacFieldCoding());
		this.typeCodings.put("IPV4", new IPV4FieldCoding());
		this.typeCodings.put("NETWORK_TYPE",
				new NetworkTypeFieldCoding());
		this.typeCodings.put("WLAN_PRIVACY", new WlanPrivacyCoding());
		this.typeCodings.put("DATA_RATES", new DataRatesFieldCoding());
		this.typeCodings.put("DATA", new DataFieldCoding());
		// The key must match the type string the vocabulary returns exactly, brackets included.
		this.typeCodings.put("POINT[]", new PointArrayFieldCoding());

	}

}
