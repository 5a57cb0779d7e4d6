/*
 * Tests compile-time rules and predicate evaluation in the XPath implementation.
 */
package arc.xml.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;

public class XPathTest {

	@Test
	void attributeMustBeTheLastStep() throws Throwable {
		// An attribute step followed by more steps fails: with no predicate as ExInvalid, and
		// after a predicate as ExSyntaxError.
		assertThrows(XPath.ExInvalid.class, () -> XPath.compile("a/@x/b"));
		assertThrows(ExSyntaxError.class, () -> XPath.compile("a[@y='1']/@x/b"));
		assertEquals("a/x", XPath.compile("/a/@x/").toString());
	}

	@Test
	void predicates() throws Throwable {
		XmlDoc.Element r = new XmlDoc().parse(
				"<r><i k=\"1\" t=\"a\"><v>p</v></i><i k=\"2\" t=\"b\"><v>q</v></i><i k=\"3\" t=\"b\"/></r>");
		// The elements with t='b' have k=2 and k=3; k!='3' leaves 2.
		assertEquals("2", r.value("i[@t='b' and @k!='3']/@k"));
		// Double quotes and && are accepted like single quotes and "and".
		assertEquals("3", r.value("i[@t=\"b\" && @k='3']/@k"));
		assertEquals("2", r.value("i[v='q']/@k"));
		assertEquals("3", r.value("i[3]/@k"));
		// Only the first two i elements have a v child.
		assertEquals(2, r.count("i[v]"));
		assertNull(r.element("i[v='z']"));
		ExSyntaxError e = assertThrows(ExSyntaxError.class, () -> XPath.compile("i[@t='b'"));
		// "i[@t='b'" is 8 characters long, so the error is reported at the end of the input, where
		// "]" was expected.
		assertEquals(8, e.position());
		assertThrows(ExSyntaxError.class, () -> XPath.compile("i[@t=]"));
	}

	@Test
	void ordinalCountsSameNamedSiblingsInEveryQuery() throws Throwable {
		XmlDoc.Element r = new XmlDoc().parse("<r><h>0</h><x>1</x><x>2</x><x>3</x></r>");
		// The ordinal counts only x siblings, so the h before them does not shift x[2] from the
		// value "2".
		assertEquals("2", r.value("x[2]"));
		assertEquals("[2]", r.values("x[2]").toString());
		assertEquals("1", r.elements("x[1]").get(0).value());
	}

	@Test
	void autoCreateAddsPredicateNodes() throws Throwable {
		XmlDoc.Element r = new XmlDoc.Element("r");
		// The created path must be found again by the same query, so a gets attribute id=7 and b
		// gets a child c with value x.
		XPath.compile("a[@id='7']/b[c='x']").autoCreateNode(r, "v");
		List<XmlDoc.Node> ns = r.nodes("a[@id='7']/b[c='x']");
		assertEquals(1, ns.size());
		assertEquals("v", ns.get(0).value());
	}

	@Test
	void autoCreateFindsChildUnderLaterSibling() throws Throwable {
		XmlDoc.Element r = new XmlDoc().parse("<r><a/><a><b>x</b></a></r>");
		// a/b already exists under the second a, so nothing is created and the document stays the
		// same.
		XPath.compile("a/b").autoCreateNode(r, "v");
		assertEquals("<r><a/><a><b>x</b></a></r>", r.toString());
	}
}
