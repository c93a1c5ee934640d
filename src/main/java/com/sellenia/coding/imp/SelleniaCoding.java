/*
 * Vocabulary-driven coding registered under the default coding ID with the name "Default". Its
 * table maps each type name the vocabulary may return to a field coding. A term whose type has no
 * entry here gets null from getFieldCoding, so it cannot be encoded or decoded.
 */
package com.sellenia.coding.imp;

import com.sellenia.coding.CodingService;
import com.sellenia.coding.fields.BooleanFieldCoding;
import com.sellenia.coding.fields.ByteFieldCoding;
import com.sellenia.coding.fields.DataFieldCoding;
import com.sellenia.coding.fields.DataRatesFieldCoding;
import com.sellenia.coding.fields.FloatFieldCoding;
import com.sellenia.coding.fields.IPV4FieldCoding;
import com.sellenia.coding.fields.IntegerFieldCoding;
import com.sellenia.coding.fields.MacFieldCoding;
import com.sellenia.coding.fields.NetworkTypeFieldCoding;
import com.sellenia.coding.fields.PointArrayFieldCoding;
import com.sellenia.coding.fields.ShortFieldCoding;
import com.sellenia.coding.fields.StringDataFieldCoding;
import com.sellenia.coding.fields.StringFieldCoding;
import com.sellenia.coding.fields.WlanPrivacyCoding;

/**
 * This class holds all the types understood by this version of the
 * software
 */
public class SelleniaCoding extends VocabularyCoding {

    public SelleniaCoding() {
        super(CodingService.DEFAULT_CODING_ID, "Default");
    }

    /**
     * Fills typeCodings once, from the superclass constructor. Keys are compared exactly, so a
     * type name that differs only in case finds nothing.
     */
    protected void createTypeParsers() {
        this.typeCodings.put("SHORT", new ShortFieldCoding());
        this.typeCodings.put("INT", new IntegerFieldCoding());
        // FLOAT uses FloatFieldCoding here, where the legacy coding uses its own float coding.
        this.typeCodings.put("FLOAT", new FloatFieldCoding());
        this.typeCodings.put("BYTE", new ByteFieldCoding());
        this.typeCodings.put("BOOLEAN", new BooleanFieldCoding());
        // Two string types exist: STRING uses StringFieldCoding, and STRINGDATA uses
        // StringDataFieldCoding, which the legacy table uses for STRING.
        this.typeCodings.put("STRING", new StringFieldCoding());
        this.typeCodings.put("STRINGDATA", new StringDataFieldCoding());

        this.typeCodings.put("MAC", new MacFieldCoding());
        this.typeCodings.put("IPV4", new IPV4FieldCoding());
        this.typeCodings.put("NETWORK_TYPE",
                new NetworkTypeFieldCoding());
        this.typeCodings.put("WLAN_PRIVACY", new WlanPrivacyCoding());
        this.typeCodings.put("DATA_RATES", new DataRatesFieldCoding());
        this.typeCodings.put("DATA", new DataFieldCoding());
        this.typeCodings.put("POINT[]", new PointArrayFieldCoding());

    }

}
