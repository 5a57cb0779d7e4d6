/*
 * Builds a definition from XML: a required string name, an optional integer age between 0 and 150,
 * and an optional long attribute id. It validates documents against it, both collecting errors
 * into a list and with the one-argument form that throws.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class XmlDocDefinitionTest {

	static XmlDocDefinition definition() throws Throwable {
		XmlDocDefinition d = new XmlDocDefinition("person");
		d.constructFrom(new XmlDoc().parse("<definition name=\"person\">"
				+ "<element name=\"name\" type=\"string\"/>"
				+ "<element name=\"age\" type=\"integer\" min-occurs=\"0\">"
				+ "<restriction base=\"integer\"><minimum>0</minimum><maximum>150</maximum></restriction></element>"
				+ "<attribute name=\"id\" type=\"long\" min-occurs=\"0\"/></definition>"));
		return d;
	}

	static List<String> errors(XmlDocDefinition d, String doc) throws Throwable {
		List<String> errs = new ArrayList<String>();
		d.validate(new XmlDoc().parse(doc), false, errs);
		return errs;
	}

	@Test
	void validatesAgainstDefinitionBuiltFromXml() throws Throwable {
		XmlDocDefinition d = definition();
		assertEquals(List.of(), errors(d, "<person id=\"4\"><name>Al</name><age>30</age></person>"));
		// Both age and id have min-occurs 0, so leaving them out passes and the one-argument form
		// returns normally.
		d.validate(new XmlDoc().parse("<person><name>Al</name></person>"));

		List<String> errs = errors(d, "<person><age>30</age></person>");
		assertEquals(1, errs.size());
		assertTrue(errs.get(0).contains("missing element 'name'"), errs.toString());

		// "abc" is not an integer; the single message names the path person/age and the bad value.
		errs = errors(d, "<person><name>Al</name><age>abc</age></person>");
		assertEquals(1, errs.size(), errs.toString());
		assertTrue(errs.get(0).contains("person/age") && errs.get(0).contains("'abc'"), errs.toString());

		// Age 200 exceeds the maximum of 150, and the one-argument form throws on it.
		assertThrows(XmlDocDefinition.ExInvalidXpath.class,
				() -> d.validate(new XmlDoc().parse("<person><name>Al</name><age>200</age></person>")));
	}

	@Test
	void recursiveElementIsVisitedOnce() throws Throwable {
		XmlDocDefinition d = new XmlDocDefinition("tree");
		d.constructFrom(new XmlDoc().parse("<definition><element name=\"node\" type=\"document\" recurse=\"true\">"
				+ "<element name=\"label\" type=\"string\"/></element></definition>"));
		// recurse is set on node, yet the copy must compare equal and label must be counted once.
		assertTrue(d.isEqualTo(d.copyOf()));
		assertEquals(1, d.allTextNodes().size());
	}
}
