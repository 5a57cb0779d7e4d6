/*
 * Builds data types by name through DataTypeFactory, optionally from an XML restriction, and
 * checks which strings they accept. The type helper wraps a restriction fragment in a
 * type/restriction element whose base is the type name, parses it, and passes it to newInstance; a
 * null restriction passes null instead. Other cases write a type's restrictions with an
 * XmlDocWriter and rebuild the type from the written root, so a round trip has to keep the radix
 * of the bounds and any double symbols.
 */
package arc.dtype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;
import arc.xml.XmlDocWriter;

public class DataTypeFactoryTest {

	/**
	 * For example, type("integer", "<minimum>1</minimum>") parses <type><restriction
	 * base="integer"><minimum>1</minimum></restriction></type>. The fragment is spliced in
	 * unescaped, so it must be well-formed XML.
	 */
	static DataType type(String name, String restriction) throws Throwable {
		return DataTypeFactory.newInstance(name, restriction == null ? null
				: new XmlDoc().parse("<type><restriction base=\"" + name + "\">" + restriction + "</restriction></type>"));
	}

	@Test
	void makesTypesFromNameAndDefinition() throws Throwable {
		DataType i = type("integer", "<minimum>1</minimum><maximum>10</maximum>");
		assertTrue(i.valid("10"));
		assertFalse(i.valid("11"));
		assertFalse(i.valid("x"));

		DataType d = type("date", null);
		assertTrue(d.valid("01-Jan-2020"));
		assertFalse(d.valid("31-Foo-2020"));

		DataType e = type("enumeration", "<value>red</value><value>green</value>");
		assertTrue(e.valid("green"));
		assertFalse(e.valid("blue"));

		DataType s = type("string", "<pattern>[a-z]+</pattern>");
		assertTrue(s.valid("abc"));
		assertFalse(s.valid("A1"));

		DataType b = type("boolean", null);
		assertTrue(b.valid("yes"));
		assertFalse(b.valid("maybe"));

		// An unknown type name throws ExInvalidType rather than returning null.
		assertThrows(DataTypeFactory.ExInvalidType.class, () -> type("no-such-type", null));
	}

	@Test
	void boundsAreReadBackInTheTypesRadix() throws Throwable {
		XmlDocWriter w = new XmlDocWriter("type");
		// The bounds are 16..255 in radix 16. The rebuilt type only equals the original if the
		// saved bounds are read back in that radix.
		new IntegerType(16, 255, 16).saveRestrictions(w);
		DataType i = DataTypeFactory.newInstance("integer", w.root());
		// validDefinition is used only as the failure message, so a mismatch shows what the
		// rebuilt type holds.
		assertTrue(i.equals(new IntegerType(16, 255, 16)), i.validDefinition());

		w = new XmlDocWriter("type");
		new LongType(16, 255, 16).saveRestrictions(w);
		DataType l = DataTypeFactory.newInstance("long", w.root());
		assertTrue(l.equals(new LongType(16, 255, 16)), l.validDefinition());
	}

	@Test
	void unboundedDoubleTypeKeepsItsSymbolsOnSave() throws Throwable {
		XmlDocWriter w = new XmlDocWriter("type");
		// A double with a symbol and no bounds must still accept the symbol after a save and
		// reload.
		type("double", "<symbol><value>none</value></symbol>").saveRestrictions(w);
		assertTrue(DataTypeFactory.newInstance("double", w.root()).valid("none"));
	}

	@Test
	void hexIntegerTypeParsesInItsRadix() throws Throwable {
		IntegerType i = new IntegerType(0, 255, 16);
		assertTrue(i.valid("FF"));
		// "100" in hex is 256, which is above the maximum of 255.
		assertFalse(i.valid("100"));
		assertEquals(255, i.value("ff"));
		// A numeric Long gives the same value as the text "ff".
		assertEquals(255, i.value(255L));
	}

	@Test
	void dynamicEnumerationKeepsItsValuesInNewInstances() throws Throwable {
		// Constructing the new instance from an empty type element must not lose the values
		// supplied by the provider.
		DataType e = new DynamicEnumerationType(() -> Arrays.asList("red", "green"), true).newInstance();
		e.constructFrom(new XmlDoc().parse("<type/>"));
		assertTrue(e.valid("green"));
		// The check is case-sensitive, so "GREEN" is not the value "green".
		assertFalse(e.valid("GREEN"));
		// Without a provider there are no values.
		DynamicEnumerationType none = new DynamicEnumerationType();
		assertFalse(none.valid("red"));
		assertEquals("one of []", none.validDefinition());
		assertNull(none.attributes());
	}

	@Test
	void restrictedUrlTypeLeavesTheDefaultUnrestricted() throws Throwable {
		assertFalse(type("url", "<protocol>s3</protocol>").valid("http://x"));
		// The restriction on the parsed type leaves the shared DEFAULT instance able to accept
		// http URLs.
		assertTrue(UrlType.DEFAULT.valid("http://x"));
	}
}
