/*
 * Exercises the profile compiler by compiling one-construct profiles from text and checking the
 * resulting Construct objects. There are four kinds of checks: match expressions tested against
 * bare file names, construct options read back through accessors, include filters applied to
 * temporary files, and content patterns matched against a small binary file. Each test builds its
 * profile through the construct helper, which wraps the body in a fixed profile and construct.
 * Syntax errors are checked through ExSyntaxError, including the line, the character position, the
 * message, the quoted context and the expected tokens it reports.
 */
package arc.file.matching.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import arc.file.matching.ArchiveAttributes;
import arc.file.matching.ArchiveFormat;
import arc.file.matching.Construct;
import arc.file.matching.ConsumerService;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.Profile;
import arc.file.matching.SingleFileIterator;

public class ProfileCompilerTest {

    /**
     * Wraps a construct body in a profile "p" with a single construct "c", compiles the whole
     * text, and returns that construct, so tests only write the part after "construct c {".
     */
    private static Construct construct(String body) throws Throwable {
        return Profile.compile("profile p { construct c { " + body + " } }").construct("c");
    }

    /**
     * Matches a construct against one file given by name. The File need not exist for the name and
     * pattern tests; null is passed as the first argument to matches.
     */
    private static boolean matches(Construct c, String name) throws Throwable {
        return c.matches(null, new SingleFileIterator(new File(name)));
    }

    /**
     * Returns the ExSyntaxError thrown by parsing the text, or fails the test if parsing succeeds
     * or throws anything else.
     */
    private static ExSyntaxError error(String text) {
        return assertThrows(ExSyntaxError.class, () -> ProfileCompiler.parse(text));
    }

    @Test
    public void expressionPrecedence() throws Throwable {
        // The expected results are "a" true, "b" true and "c" false; "b" only passes because it is
        // not also named "c".
        Construct c = construct("match name \"a\" or name \"b\" and not name \"c\"");
        assertTrue(matches(c, "a"));
        assertTrue(matches(c, "b"));
        assertFalse(matches(c, "c"));
        // The parentheses group the or; "bc" passes both parts, "bx" is excluded by ".*x", and "c"
        // fails the grouped test.
        c = construct("match (name \"a\" or pattern \"b.*\") and not pattern \".*x\"");
        assertTrue(matches(c, "bc"));
        assertFalse(matches(c, "bx"));
        assertFalse(matches(c, "c"));
        // Keywords are accepted in mixed case, and "ignore case" lets "A.TXT" match "a.txt"; the
        // next line shows that without it the same name does not match.
        c = construct("MATCH Name \"A.TXT\" Ignore Case /* keywords ignore case */");
        assertTrue(matches(c, "a.txt"));
        assertFalse(matches(construct("match name \"A.TXT\""), "a.txt"));
        // Backslash-escaped quotes inside a profile string become literal quotes in the name to
        // match.
        assertTrue(matches(construct("match name \"say \\\"hi\\\"\""), "say \"hi\""));
    }

    @Test
    public void constructOptions() throws Throwable {
        // One construct sets nearly every option, so each accessor below reads back a single
        // clause. For example, "archive to zip level 3" gives ZIP and 3, "maximum depth 2" gives
        // 2, and "consume content no" turns off consumeContent while consume stays true.
        Construct c = construct("match file consume content no optional archive to zip level 3 maximum depth 2"
                + " consumer service \"svc.run\" arguments \"<a/>\" add name to \"/\" add \"var:x\" to \"a\" named \"y\" as value"
                + " as reference expand no { namespace \"/ns\" filter suffix \"txt\" type \"text/plain\" inherit licences }");
        assertTrue(c.consume());
        assertFalse(c.consumeContent());
        assertFalse(c.mandatory());
        assertEquals(ArchiveFormat.ZIP, c.archiveFormat());
        assertEquals(3, c.archiveLevel());
        assertEquals(2, c.maxArchivePathDepth());
        ConsumerService svc = c.service();
        assertEquals("svc.run", svc.service());
        assertEquals("<a/>", svc.arguments());
        List<ConsumerService.Addition> as = svc.additions();
        // "add name to \"/\"" becomes the first addition with key "name" and ELEMENT form. The
        // second addition comes from "named \"y\" as value".
        assertEquals(ConsumerService.Addition.As.ELEMENT, as.get(0).as());
        assertEquals("name", as.get(0).key());
        assertEquals("y", as.get(1).name());
        assertEquals(ConsumerService.Addition.As.VALUE, as.get(1).as());
        assertTrue(c.fileAsReference());
        ArchiveAttributes aa = c.archiveAttributes();
        assertFalse(aa.expand());
        assertEquals("/ns", aa.namespace());
        assertEquals("text/plain", aa.suffixes().get(0).type());
        assertTrue(aa.inheritLicences());
        // A bare "match file" leaves both archive and consume off.
        assertFalse(construct("match file").archive());
        assertFalse(construct("match file").consume());
    }

    @Test
    public void filterRestrictsIncludedFiles() throws Throwable {
        Construct c = construct("match directory consume filter extension \"txt\" filter name \"keep.dat\"");
        // The single construct has two filters; a temporary ".dat" file passes neither, while the
        // ".txt" file passes the extension filter.
        FileSystemCompiler fsc = new FileSystemCompiler(new File("."), 1);
        File f = File.createTempFile("filter", ".dat");
        File t = File.createTempFile("filter", ".txt");
        try {
            assertFalse(c.include(fsc, f));
            assertTrue(c.include(fsc, t));
            // Without any filter clause, a consuming directory construct includes every file,
            // including the one the filters above rejected.
            assertTrue(construct("match directory consume").include(fsc, f));
        } finally {
            f.delete();
            t.delete();
        }
    }

    @Test
    public void contentContainsHexAndRange() throws Throwable {
        File f = File.createTempFile("magic", ".bin");
        try {
            // The file holds five bytes; the four-byte pattern starts at offset 1, after the
            // leading zero byte.
            java.nio.file.Files.write(f.toPath(), new byte[] { 0x00, (byte) 0x89, 0x50, 0x4e, 0x47 });
            // Without "at", the pattern may appear anywhere in the content, so the match at offset
            // 1 is found.
            assertTrue(construct("match content contains 0x89504E47").matches(null, new SingleFileIterator(f)));
            assertTrue(construct("match content contains 0x8950 at 1").matches(null, new SingleFileIterator(f)));
            // "at" fixes the offset, so the same two bytes match at 1 but not at 2.
            assertFalse(construct("match content contains 0x8950 at 2").matches(null, new SingleFileIterator(f)));
            // The quoted string does not appear within offsets 0 to 1, so the ranged search fails.
            assertFalse(construct("match content contains \"PNG\" between 0 and 1 bytes").matches(null, new SingleFileIterator(f)));
        } finally {
            f.delete();
        }
        // Hex literals must have an even digit count, because each byte takes two digits; "0x123"
        // has three and is rejected.
        assertTrue(error("profile p { construct c { match content contains 0x123 } }").getMessage()
                .contains("even number of digits"));
    }

    @Test
    public void syntaxErrors() {
        // The "!" is at character offset 40 counted from the start of the text: 11 + 1 for the
        // first line, 14 + 1 for the second, then 13 more on the third line. The reported line is
        // 3.
        ExSyntaxError e = error("profile p {\n\tconstruct c {\n\t\tmatch file ! }\n}");
        assertEquals(3, e.line());
        assertEquals(40, e.position());
        assertEquals("Unexpected \"!\"", e.error());
        // The message quotes the previous line and the current line up to the error, then " ...".
        assertTrue(e.getMessage().contains("\tconstruct c {\n\t\tmatch file  ..."), e.getMessage());
        assertTrue(e.expected().contains("\"}\""));
        // The closing brace of the profile is missing, so parsing runs out of text; position 37 is
        // the final "}" of this 38-character text.
        e = error("profile p { construct c { match file }");
        assertEquals("Unexpected end of profile", e.error());
        assertEquals(37, e.position());
        // An unterminated comment is reported on the line where the text ends, and no expected
        // tokens are listed.
        e = error("profile p {\n /* not closed");
        assertEquals(2, e.line());
        assertNull(e.expected());
        e = error("profile p { construct c { match file metadata { transform \"a\" use template \"t\" on moon } } }");
        assertEquals("Expected local or server, found: moon", e.error());
        // "moon" begins at character offset 82, where the parser needed "local" or "server" after
        // "on".
        assertEquals(82, e.position());
        // The four-argument form keeps the line too.
        assertTrue(new ExSyntaxError("x", 4, 1, "bad").getMessage().contains("[line: 4, column: 1]"));
    }
}
