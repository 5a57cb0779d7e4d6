/*
 * Parses XML text into an element tree, reads it through path expressions with predicates,
 * defaults and typed conversions, and writes it back out as XML, JSON, an indented listing and a
 * binary form. Parse errors are checked for the position and character they report. Round trips
 * reparse the writer's output and compare the trees, so reading and writing must agree.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class XmlDocTest {

	/**
	 * The first person has entity-escaped attribute and text values, a date and a yes flag; the
	 * second has an empty element and a CDATA section.
	 */
	static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!-- people -->\n"
			+ "<people count='2'>\n"
			+ "  <person id=\"1\" kind=\"a&amp;b\"><name>Al &lt;x&gt;</name><age>30</age><born>02-Mar-1990</born><admin>yes</admin></person>\n"
			+ "  <person id=\"2\"><name>Bo</name><age>41</age><note/><cdata><![CDATA[<raw>]]></cdata></person>\n"
			+ "</people>\n";

	@Test
	void parsesAndReadsByPath() throws Throwable {
		XmlDoc.Element r = new XmlDoc().parse(DOC);
		assertEquals("people", r.qname());
		// The single-quoted attribute parses like a double-quoted one.
		assertEquals(2, r.intValue("@count"));
		assertEquals(2, r.count("person"));
		// A path that matches several elements yields the first match, with its entity decoded.
		assertEquals("a&b", r.value("person/@kind"));
		assertEquals("Al <x>", r.value("person/name"));
		// Predicates select by attribute, by position counted from 1, and by a child's text.
		assertEquals("Bo", r.value("person[@id='2']/name"));
		assertEquals("Bo", r.value("person[2]/name"));
		assertEquals("2", r.value("person[name='Bo']/@id"));
		assertEquals(Arrays.asList("Al <x>", "Bo"), r.values("person/name"));
		assertEquals(41L, r.longValue("person[@id='2']/age"));
		// The text yes converts to true; for a missing element the given default applies.
		assertTrue(r.booleanValue("person/admin"));
		assertFalse(r.booleanValue("person[@id='2']/admin", false));
		assertEquals(7, r.intValue("person/missing", 7));
		// The date is read as midnight in the default time zone, the same as the calendar built
		// here.
		assertEquals(new GregorianCalendar(1990, Calendar.MARCH, 2).getTime(), r.dateValue("person/born"));
		XmlDoc.Element p2 = r.element("person[@id='2']");
		// An empty element has a null value, not an empty string.
		assertNull(p2.value("note"));
		assertEquals("<raw>", p2.value("cdata"));
		assertEquals("people/person/name", p2.element("name").path());
		assertEquals(2, r.elements("person").size());
		// No match yields null rather than an empty list.
		assertNull(r.elements("nobody"));
		// A number that is missing is an error, not zero.
		assertThrows(Exception.class, () -> r.intValue("person/missing"));
	}

	@Test
	void malformedTextGivesWhereItFailed() {
		XmlDoc.ExParseError e = assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a>\n <b></a>"));
		assertTrue(e.getMessage().contains("line 2, column 5"), e.getMessage());
		e = assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a></a>junk"));
		// Text after the root element is reported with the offending character quoted.
		assertTrue(e.getMessage().contains("'j'"), e.getMessage());
		assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a><b>"));
		assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a x=1/>"));
	}

	@Test
	void whiteSpaceBetweenElementsIsNoValue() throws Throwable {
		XmlDoc d = new XmlDoc();
		XmlDoc.Element r = d.parse("<a>\n  <b>  x </b>\n</a>");
		// White space between elements gives no value, while text inside an element keeps its
		// spaces unless ignoring white space trims it.
		assertNull(r.value());
		assertEquals("  x ", r.value("b"));
		d.setIgnoreWhiteSpace(true);
		assertEquals("x", d.parse("<a>\n  <b>  x </b>\n</a>").value("b"));
	}

	@Test
	void writesTheDocumentBack() throws Throwable {
		XmlDoc.Element r = new XmlDoc().parse(DOC);
		XmlStringWriter w = new XmlStringWriter();
		w.add(r);
		String text = w.document();
		// Output drops the declaration and comment, writes '&' as a numeric reference and '<' and
		// '>' as named entities, and quotes attributes with double quotes.
		assertTrue(text.startsWith("<people count=\"2\"><person id=\"1\" kind=\"a&#38;b\"><name>Al &lt;x&gt;</name>"), text);
		// The text parses back to the same tree.
		assertNull(XmlDiff.differences(r, new XmlDoc().parse(text), null));
		// toString gives the same text as the writer.
		assertEquals(text, r.toString());

		JSONWriter jw = new JSONWriter();
		jw.add(r);
		JSONObject j = new JSONObject(jw.document());
		// Attributes become keys prefixed "a_" with string values; child elements become arrays
		// under "e_" keys, with text under "value".
		assertEquals("2", j.getJSONObject("people").getString("a_count"));
		assertEquals("Bo", j.getJSONObject("people").getJSONArray("e_person").getJSONObject(1)
				.getJSONArray("e_name").getJSONObject(0).getString("value"));

		String printed = XmlPrintStream.outputToString(r.element("person[@id='2']"));
		// Each child is printed with a colon before its name, its value in quotes, and nothing
		// after an empty element.
		assertEquals("    :name \"Bo\"\n    :age \"41\"\n    :note\n    :cdata \"<raw>\"\n", printed);
	}

	@Test
	void writerOverloadsBuildTheTree() throws Throwable {
		XmlDocWriter w = new XmlDocWriter("r");
		// Attributes are name/value pairs; the pair with a null value is left out.
		w.push("a", new String[] { "x", "1", "skip", null });
		w.add("n", 5L);
		w.add("b", true);
		// A null value gives an empty element.
		w.add("o", (Object) null);
		w.pop();
		w.add("v", new String[] { "k", "2" }, "t");
		XmlDoc.Element r = w.root();
		assertEquals("<r><a x=\"1\"><n>5</n><b>true</b><o/></a><v k=\"2\">t</v></r>", r.toString());

		XmlStringWriter sw = XmlWriter.Pool.get();
		sw.add("x", "1");
		XmlWriter.Pool.put(sw);
		XmlStringWriter again = XmlWriter.Pool.get();
		// The writer obtained after a put holds no content.
		assertEquals("", again.document());
	}

	@Test
	void binaryWriterGivesTheBytesItWrote() throws Throwable {
		XmlBinaryWriter w = new XmlBinaryWriter();
		w.push("r", new String[] { "k", "1" });
		w.add("a", null, "x");
		w.pop();
		// data() is a backing array; only dataLength bytes from dataOffset hold the document, so
		// that range is copied.
		byte[] b = Arrays.copyOfRange(w.data(), w.dataOffset(), w.dataOffset() + w.dataLength());
		assertEquals("<r k=\"1\"><a>x</a></r>", new XmlBinaryDoc().load(b).toString());
	}

	@Test
	void xml11RefersToACharacterOutsideTheBasicPlaneByItsCodePoint() throws Throwable {
		XmlStringWriter w = new XmlStringWriter();
		w.setVersion("1.1");
		w.add("a", "x\uD83D\uDE00");
		// In version 1.1 the surrogate pair is written as one reference to code point 0x1F600,
		// which is 128512.
		assertEquals("<a>x&#128512;</a>", w.document());
	}

	@Test
	void valuesIteratorGivesEachValueOnce() throws Throwable {
		XmlValuesIterator it = new XmlValuesIterator(new StringReader("<r><a>1</a><b>2</b></r>"));
		assertTrue(it.hasNext());
		// A second hasNext does not advance, and next gives null, not an exception, once the
		// values run out.
		assertTrue(it.hasNext());
		assertEquals("1", it.next());
		assertEquals("2", it.next());
		assertNull(it.next());
	}
}
