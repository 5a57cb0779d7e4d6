/*
 * Exercises the x-functions, which evaluate paths over XML. The first test takes the element from
 * the thread's XElementContext; the second passes it as a second argument, either as XML text in a
 * variable or through xml(). Each test saves the previous context or scope and restores it in
 * finally.
 */
package arc.function.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import arc.function.GlobalFunctionRegistry;
import arc.function.MissingElementContextException;
import arc.function.VariableScope;
import arc.function.XElementContext;
import arc.function.parser.FunctionCompiler;
import arc.xml.XmlDoc;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class XFunctionsTest {

	/**
	 * Two "a" elements with ids 1 and 2 and one "b" give single-value, multi-value and attribute
	 * cases.
	 */
	private static final String XML = "<r><a id=\"1\">x</a><a id=\"2\">y</a><b>z</b></r>";

	private static Object eval(String exp) throws Throwable {
		return FunctionCompiler.parse(exp, GlobalFunctionRegistry.registry()).execute();
	}

	@Test
	void overContextElement() throws Throwable {
		// set returns the context that was in place before, which the finally block restores.
		XElementContext pc = XElementContext.set(new XElementContext(new XmlDoc().parse(XML)));
		try {
			assertEquals("z", eval("xvalue('b')"));
			// xvalues returns every matching value in document order, and xcount returns the
			// number of matches.
			assertEquals(Arrays.asList("x", "y"), eval("xvalues('a')"));
			assertEquals(2, eval("xcount('a')"));
			assertEquals(true, eval("xexists('a/@id')"));
			assertEquals(false, eval("xexists('c')"));
			assertEquals("b", ((XmlDoc.Element) eval("xelement('b')")).name());
			assertEquals("1", ((XmlDoc.Attribute) eval("xattribute('a/@id')")).value());
			// "b" has no attributes, so xattribute gives null rather than failing.
			assertNull(eval("xattribute('b')"));
			assertEquals(2, ((List<?>) eval("xattributes('a/@id')")).size());
			// Containers are searched by the string form of the value.
			assertEquals(true, eval("contains(xml('<r><a>1</a><b>2</b></r>'), 2)"));
		} finally {
			XElementContext.set(pc);
		}
	}

	@Test
	void overElementArgument() throws Throwable {
		VariableScope ps = VariableScope.setScope(new VariableScope());
		try {
			// "doc" holds the XML as text; the next line shows xvalue parsing it when passed as
			// the element argument.
			VariableScope.scope().define("doc", XML);
			assertEquals("z", eval("xvalue('b', doc)"));
			assertEquals(2, eval("xcount('a', xml(doc))"));
			// A null element argument gives a null result.
			assertNull(eval("xvalue('b', null())"));
			// With no element argument, and no XElementContext set in this test, xvalue throws
			// MissingElementContextException.
			assertThrows(MissingElementContextException.class, () -> eval("xvalue('b')"));
		} finally {
			VariableScope.setScope(ps);
		}
	}
}
