/*
 * Merges a template of nested xelement entries with a document, using a resolver from namespace to
 * definition. It checks that each xelement in the result gains a definition whose element value
 * comes from the document or from its default.
 */
package arc.xml.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

public class XmlTemplateTest {

	@Test
	void mergeFillsTemplateFromDocument() throws Throwable {
		XmlDocDefinition d = new XmlDocDefinition("person");
		d.constructFrom(new XmlDoc().parse("<definition><element name=\"name\" type=\"string\"/>"
				+ "<element name=\"age\" type=\"integer\" min-occurs=\"0\"/></definition>"));
		XmlDoc.Element tpl = new XmlDoc().parse("<form><xelement xpath=\"person\">"
				+ "<xelement xpath=\"name\"/><xelement xpath=\"age\" default=\"7\"/></xelement></form>");
		XmlDoc.Element doc = new XmlDoc().parse("<doc><person><name>Al</name></person></doc>");

		// The resolver returns the definition for "person" only, and null for anything else.
		XmlDoc.Element m = new XmlTemplate(tpl).merge(doc, ns -> ns.equals("person") ? d : null);
		// Nested xelements take their path from the enclosing one.
		assertEquals("Al", m.value("xelement/xelement[@xpath='name']/definition/element/value"));
		// The document has no age, so the default 7 is used.
		assertEquals("7", m.value("xelement/xelement[@xpath='age']/definition/element/value"));
		// The template itself is left as it was.
		assertEquals(null, tpl.element("xelement/xelement/definition"));
	}
}
