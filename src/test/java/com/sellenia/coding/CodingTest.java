package com.sellenia.coding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sellenia.Server;
import com.sellenia.TestConfig;
import com.sellenia.coding.util.TupleBuilder;
import com.sellenia.coding.util.TupleParser;
import com.sellenia.coding.util.TupleUtil;
import com.sellenia.encoded.EncodedTuple;
import com.sellenia.geometry.Point;
import com.sellenia.term.Term;
import com.sellenia.term.TermMap;
import com.sellenia.term.TermMapEntry;
import com.sellenia.term.statement.TermConjunction;
import com.sellenia.term.statement.TermDisjunction;
import com.sellenia.term.statement.TermPredicate;
import com.sellenia.term.util.TermDisjunctionEncoder;
import com.sellenia.util.filter.EqualsFilter;
import com.sellenia.util.filter.GreaterFilter;
import com.sellenia.util.filter.LessFilter;
import com.sellenia.util.filter.NotEqualsFilter;
import com.sellenia.util.filter.PredicateFilter;
import com.sellenia.util.filter.RegularExpressionFilter;
import com.sellenia.vocabulary.SpecialVocabularies;
import com.sellenia.vocabulary.VocabularyService;
import com.sellenia.vocabulary.util.PropertiesToTermMapEncoder;
import com.sellenia.vocabulary.util.TypeExpander;

import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Vocabulary, codings and object encoders as the Server joins them. */
public class CodingTest
{
    private Server server;
    private VocabularyService vocabularies;
    private Coding coding;

    @Before
    public void startServer() throws Exception
    {
        server = TestConfig.start("coding.xml", new String[0]);
        vocabularies = (VocabularyService) server.getServiceManager().lookup(VocabularyService.ROLE);
        coding = ((CodingService) server.getServiceManager().lookup(CodingService.ROLE))
            .getCoding(CodingService.DEFAULT_CODING_ID);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private Term term(String name)
    {
        return vocabularies.getTerm("GENERAL", name);
    }

    @Test
    public void vocabularyFindsTermsByNameAndId()
    {
        Term custom = vocabularies.getTerm("GENERAL.CUSTOM_PROPERTY");
        // A qualified name resolves to vocabulary 4, id 1. The bare name "NAME" resolves too, as
        // the next line shows.
        assertEquals(new Term(4, 1), custom);
        assertEquals(new Term(4, 2), vocabularies.getTerm("NAME"));
        assertEquals("GENERAL.CUSTOM_PROPERTY", vocabularies.getUniqueTermName(custom));
        assertEquals("MAC", vocabularies.getTermType(new Term(4, 9)));
        assertEquals("NAME", vocabularies.getVocabulary((short) 4).getTermName((short) 2));
        assertEquals("ACCESS_POINT",
            vocabularies.getVocabulary(SpecialVocabularies.PREDEFINED_TYPES).getTermName((short) 1));
        // Predefined type 1 stands for NAME and then MAC, in this order.
        assertArrayEquals(new Term[] { term("NAME"), term("MAC") },
            (Term[]) vocabularies.getPredefinedTypes().get(new Integer(1)));

        assertNull(vocabularies.getTerm("GENERAL.NOPE"));
        assertNull(vocabularies.getTerm("NOPE"));
        // A known term name under an unknown vocabulary name still gives null.
        assertNull(vocabularies.getTerm("OTHER.NAME"));
        // An unknown term is named "vocabulary:id" with the id in hex: 99 is 0x63.
        assertEquals("4:63", vocabularies.getUniqueTermName(new Term(4, 99)));
    }

    @Test
    public void fieldValuesTurnToBytesAndBack() throws Exception
    {
        // Each value must come back unchanged through toBytes() and toString(), so the values are
        // given in their printed form, e.g. "1.5" and "Enabled".
        String[] values = {
            "NAME", "Caf\u00e9", "TEXT", "plain text", "ENABLED", "true", "LEVEL", "-5",
            "CHANNEL", "11", "COUNT", "123456", "VALUE", "1.5", "MAC", "00:1A:2B:3C:4D:5E",
            "IP_ADDRESS", "192.168.1.20", "NETWORK_TYPE", "802.11g", "PRIVACY", "Enabled",
            "DATA_RATES", "1,2,5.5,11", "DATA", "AQIDBA=="
        };
        for (int i = 0; i < values.length; i += 2) {
            Term term = term(values[i]);
            assertEquals(values[i], values[i + 1], coding.toString(term, coding.toBytes(term, values[i + 1])));
        }
        // The object form of DATA is decoded from Base64: "AQIDBA==" is the bytes 1, 2, 3, 4.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) coding.getFieldCoding(term("DATA")).toObject("AQIDBA=="));
        // An unknown term gives null both ways instead of throwing.
        assertNull(coding.toBytes(new Term(4, 99), "x"));
        assertNull(coding.toString(new Term(4, 99), new byte[4]));

        // the legacy coding: strings are plain bytes, floats a 2-byte integral and 4-byte fraction part
        Coding legacy = ((CodingService) server.getServiceManager().lookup(CodingService.ROLE)).getCoding("Legacy");
        assertEquals(CodingService.LEGACY_CODING_ID, legacy.getID());
        assertArrayEquals("abc".getBytes("UTF-8"), legacy.toBytes(term("NAME"), "abc"));
        assertEquals("abc", legacy.toString(term("NAME"), "abc".getBytes("UTF-8")));
        // The 2-byte integral 0x0001 is 1 and the fraction 0x80000000 / 2^32 is 0.5, giving 1.5.
        // The integral 0xFFFF is -1, and the fraction adds to its magnitude, giving -1.5.
        assertEquals("1.5", legacy.toString(term("VALUE"), new byte[] { 0, 1, (byte) 0x80, 0, 0, 0 }));
        assertEquals("-1.5", legacy.toString(term("VALUE"), new byte[] { -1, -1, (byte) 0x80, 0, 0, 0 }));
    }

    @Test(timeout = 10000)
    public void tuplesAreBuiltAndParsed()
    {
        byte[] mac = { 0, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E };
        TupleBuilder builder = new TupleBuilder(coding);
        builder.addTerm(term("NAME"), "ap-1");
        builder.addTerm(term("COUNT"), new Integer(7));
        builder.addTerm(term("MAC"), mac);
        builder.addTerm(term("AREA"), new Point[] { new Point(1, 2), new Point(3, 4) });
        builder.addTerm(term("DATA"), new byte[] { 1, 2, 3 });
        // An unknown term is refused with false and left out of the tuple, hence 5 entries below.
        assertFalse(builder.addTerm(new Term(4, 99), "x"));
        EncodedTuple tuple = builder.createTuple();

        TermMap map = new TupleParser(coding).parseTuple(tuple);
        assertEquals(5, map.size());
        assertEquals("ap-1", map.get(term("NAME")));
        assertEquals(new Integer(7), map.get(term("COUNT")));
        assertArrayEquals(mac, (byte[]) map.get(term("MAC")));
        assertArrayEquals(new Point[] { new Point(1, 2), new Point(3, 4) }, (Point[]) map.get(term("AREA")));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) map.get(term("DATA")));

        // a set of tuples sharing the terms
        byte[] data = tuple.getData();
        // Two copies of the same data make two tuples over the same terms; decode() returns one
        // map per tuple.
        byte[] twice = new byte[data.length * 2];
        System.arraycopy(data, 0, twice, 0, data.length);
        System.arraycopy(data, 0, twice, data.length, data.length);
        TermMap[] maps = TupleUtil.decode(tuple.getTerms(), twice, coding);
        assertEquals(2, maps.length);
        assertEquals("ap-1", maps[1].get(term("NAME")));

        // a predefined type term stands for its terms, in term order
        builder.addTerm(term("NAME"), "ap-2");
        builder.addTerm(term("MAC"), mac);
        EncodedTuple typed = new EncodedTuple(new Term[] { new Term(1, 1) }, builder.createTuple().getData());
        TupleParser parser = new TupleParser(coding, new TypeExpander(vocabularies.getPredefinedTypes()));
        assertEquals("ap-2", parser.parseTuple(typed).get(term("NAME")));
        // A type code without an expansion makes the whole parse return null.
        assertNull(parser.parseTuple(new EncodedTuple(new Term[] { new Term(1, 2) }, typed.getData())));

        // a data field without data holds only its length marker
        TupleBuilder nulls = new TupleBuilder(coding);
        // A null value still takes the field's place, so COUNT after it must parse.
        nulls.addTerm(term("DATA"), null);
        nulls.addTerm(term("COUNT"), new Integer(7));
        assertEquals(new Integer(7), new TupleParser(coding).parseTuple(nulls.createTuple()).get(term("COUNT")));

        // truncated tuples
        assertNull(TupleUtil.decode(tuple.getTerms(), Arrays.copyOf(data, data.length - 1), coding));
        // A single zero byte is too short for an AREA field.
        assertNull(TupleUtil.decode(new Term[] { term("AREA") }, new byte[] { 0 }, coding));
    }

    @Test
    public void encodersTurnPropertiesAndDisjunctionsIntoTuplesAndBack() throws Exception
    {
        PropertiesToTermMapEncoder properties = (PropertiesToTermMapEncoder)
            server.getServiceManager().lookup(PropertiesToTermMapEncoder.class.getName());
        Properties props = new Properties();
        props.put("NAME", "ap-1");
        props.put("GENERAL.COUNT", "7");
        props.put("color", "red");
        // Keys may be bare or qualified. "color" matches no term, so it is kept as "color=red" in
        // CUSTOM_PROPERTY.
        TermMap encoded = (TermMap) properties.encode(props, null);
        assertEquals("color=red", encoded.get(term("CUSTOM_PROPERTY")));
        assertEquals(new Integer(7), encoded.get(term("COUNT")));
        // Decoding yields qualified names for terms and restores custom keys, so the three entries
        // come back.
        Properties decoded = (Properties) properties.decode(encoded, null);
        assertEquals(3, decoded.size());
        assertEquals("ap-1", decoded.get("GENERAL.NAME"));
        assertEquals("7", decoded.get("GENERAL.COUNT"));
        assertEquals("red", decoded.get("color"));

        TermDisjunctionEncoder disjunctions = (TermDisjunctionEncoder)
            server.getServiceManager().lookup(TermDisjunctionEncoder.class.getName());
        // Each filter value has its own wrapper type, so decoding must keep the number types and
        // the filter classes.
        TermDisjunction disjunction = new TermDisjunction(new TermConjunction[] {
            new TermConjunction(new TermPredicate[] {
                new TermPredicate(term("COUNT"), new GreaterFilter(new Integer(5))),
                new TermPredicate(term("NAME"), new RegularExpressionFilter("ap-.*")) }),
            new TermConjunction(new TermPredicate[] {
                new TermPredicate(term("CHANNEL"), new LessFilter(new Short((short) 3))),
                new TermPredicate(term("LEVEL"), new NotEqualsFilter(new Byte((byte) 0))),
                new TermPredicate(term("PRIVACY"), new EqualsFilter(new Byte((byte) 1))) }) });
        TermDisjunction back = (TermDisjunction) disjunctions.decode(disjunctions.encode(disjunction, null), null);
        assertEquals(disjunction.toString(), back.toString());
        PredicateFilter filter = back.getConjunctions()[1].getPredicates()[0].getFilter();
        // The filter class survives decoding, not only its printed form.
        assertSame(LessFilter.class, filter.getClass());

        // The first conjunction holds: 7 > 5 and "ap-1" matches "ap-.*".
        assertTrue(back.evaluate(map(new Object[] { "COUNT", new Integer(7), "NAME", "ap-1" })));
        assertFalse(back.evaluate(map(new Object[] { "COUNT", new Integer(7), "NAME", "gw-1" })));
        assertTrue(back.evaluate(map(new Object[] { "CHANNEL", new Short((short) 1),
            "LEVEL", new Byte((byte) -5), "PRIVACY", new Byte((byte) 1) })));
        // LEVEL 0 fails the not-equals, and the first conjunction lacks its terms, so the whole
        // disjunction is false.
        assertFalse(back.evaluate(map(new Object[] { "CHANNEL", new Short((short) 1),
            "LEVEL", new Byte((byte) 0), "PRIVACY", new Byte((byte) 1) })));
    }

    private TermMap map(Object[] pairs)
    {
        TermMapEntry[] entries = new TermMapEntry[pairs.length / 2];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new TermMapEntry(term((String) pairs[2 * i]), pairs[2 * i + 1]);
        return new TermMap(entries);
    }
}
