/*
 * Unit tests for MIME type helpers: pulling an extension from a file name, the factory's lookups
 * by extension and by name, and the type hierarchy and compressibility checks of named types.
 */
package arc.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import arc.dtype.Fuzzy;

public class MimeTypeTest {

	@Test
	void longestExtensionAndLookups() throws Throwable {
		// The expected results keep the compound "tar.gz" but reduce "v2.gz" and "b.c.d" to their
		// last part; a name with no dot gives null.
		assertEquals("tar.gz", MimeType.longestExtension("backup.tar.gz"));
		assertEquals("gz", MimeType.longestExtension("notes.v2.gz"));
		assertEquals("d", MimeType.longestExtension("a.b.c.d"));
		assertNull(MimeType.longestExtension("README"));

		// "TGZ" in upper case is expected to match, so the extension lookup ignores case; an
		// unknown extension gives null rather than an empty collection.
		assertEquals("application/x-gtar", MimeTypeFactory.typesForExtension("TGZ").iterator().next().name());
		assertEquals(List.of("zip", "zear"), MimeTypeFactory.typesForExtension("zip").iterator().next().extensions());
		assertNull(MimeTypeFactory.typesForExtension("nosuch"));

		MimeType zip = MimeTypeFactory.autoCreate("application/zip");
		// autoCreate must return the same instance for a name seen before, and for an unregistered
		// name it makes a type with null extensions.
		assertSame(zip, MimeTypeFactory.autoCreate("application/zip"));
		assertEquals("zip", zip.defaultExtension());
		MimeType other = MimeTypeFactory.autoCreate("application/x-other");
		assertEquals("application/x-other", other.name());
		assertNull(other.extensions());
	}

	@Test
	void isAAndCompressable() throws Throwable {
		// isA holds for the type itself and for each leading run of whole segments, but not for a
		// sibling such as "text/xml", nor from parent to child.
		NamedMimeType t = new NamedMimeType("text/plain/utf8");
		assertTrue(t.isA(new NamedMimeType("text")));
		assertTrue(t.isA(new NamedMimeType("text/plain")));
		assertTrue(t.isA(t));
		assertFalse(t.isA(new NamedMimeType("text/xml")));
		assertFalse(new NamedMimeType("text").isA(t));

		// One case for each of the four outcomes: text is YES, zip is NO, the unknown-content type
		// is UNKNOWN and an unrecognised type is MAYBE.
		assertEquals(Fuzzy.YES, t.compressable());
		assertEquals(Fuzzy.NO, new NamedMimeType("application/zip").compressable());
		assertEquals(Fuzzy.UNKNOWN, new NamedMimeType(MimeType.CONTENT_UNKNOWN).compressable());
		assertEquals(Fuzzy.MAYBE, new NamedMimeType("application/x-other").compressable());
	}
}
