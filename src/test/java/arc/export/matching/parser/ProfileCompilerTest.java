/*
 * Tests Profile.compile on the export profile language. It checks how match expressions combine
 * and, or, not and parentheses and refer to other constructs, and which option clauses set which
 * Construct fields. It also checks the line, position and expected-token details in ExSyntaxError.
 * Matching goes through findConstruct, with the compiler root and the single-asset iterator built
 * over the same ref. It returns the name of the construct chosen, whether or not that construct
 * consumes.
 */
package arc.export.matching.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.export.matching.Construct;
import arc.export.matching.ConsumerService;
import arc.export.matching.FolderLayoutAttributes;
import arc.export.matching.MetadataDownloadAttributes;
import arc.export.matching.NameComponent;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.Profile;
import arc.export.matching.SingleAssetRefIterator;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.mime.NamedMimeType;

import org.junit.jupiter.api.Test;

public class ProfileCompilerTest {

    /**
     * A store of 0 means no content. Otherwise the content has a pdf type, the given store number
     * and a zip archive type.
     */
    private static ObjectRef ref(String name, String type, int store) {

        ContentRef content = (store == 0) ? null
                : new ContentRef(new NamedMimeType("application/pdf"), 10, store, new NamedMimeType("application/zip"));
        return new ObjectRef(1, name, new NamedMimeType(type), "/ns", "/ns/" + name, content, null);
    }

    private static String match(Profile p, ObjectRef r) throws Throwable {

        Construct c = p.findConstruct(new ObjectRefCompiler(r, p, 1), new SingleAssetRefIterator(r));
        return (c == null) ? null : c.name();
    }

    @Test
    public void expressionsMatchWithPrecedenceAndReferences() throws Throwable {

        Profile p = Profile.compile("PROFILE p \"desc\" {\n"
                + "  construct d { match construct a or collection consume yes }\n"
                + "  construct a { match name \"X.PDF\" ignore case and not has no content consume }\n"
                + "  construct b { match regex \"y.*\" and type \"image/png\" or content store amazon-s3 consume }\n"
                + "  construct c { match (pattern \"z.*\" or content type \"text/plain\") and content store archive \"application/zip\" }\n"
                + "  construct e { match function \"1 == 1\" consume no }\n"
                + "}");
        assertEquals("desc", p.description());
        // x.pdf satisfies a, which matches the name ignoring case and requires content, so d,
        // which refers to a, is chosen first.
        assertEquals("d", match(p, ref("x.pdf", "a/b", 1)));
        // Without content, a and therefore d fail, b and c fail as well, and e's always-true
        // function catches the ref.
        assertEquals("e", match(p, ref("x.pdf", "a/b", 0)));
        // and binds tighter than or: y1 of type image/png satisfies the left side of b alone.
        assertEquals("b", match(p, ref("y1", "image/png", 0)));
        // Content with store 5 meets b through the right side of its or alone, though neither name
        // nor type matches.
        assertEquals("b", match(p, ref("q", "a/b", 5)));
        // y1 passes b's regex but not its type, and store 1 does not meet b's store test, so the
        // ref falls through to e.
        assertEquals("e", match(p, ref("y1", "a/b", 1)));
        // c does not consume: it still matches, and the compiler skips it
        assertEquals("c", match(p, ref("z1", "a/b", 3)));
        assertFalse(p.construct("c").consume());
        // With store 2 the archive store clause fails, so c does not match even though the pattern
        // does.
        assertEquals("e", match(p, ref("z1", "a/b", 2)));
    }

    @Test
    public void optionsAreSetOnTheConstruct() throws Throwable {

        // One construct sets every option clause, and a nested profile gives the switch target.
        // The assertions then read each setting back.
        Profile p = Profile.compile("profile p {\n"
                + " profile inner { construct i { match any consume } }\n"
                + " construct c {\n"
                + "  match asset switch to profile inner\n"
                + "  expand no prepend asset name\n"
                + "  rename xpath \"meta/a\" function \"f()\" extension \"x\"\n"
                + "  directory path literal \"d\"\n"
                + "  folder layout collection parents 2\n"
                + "  filename collisions same\n"
                + "  related path \"{1}.toc\" regex \"(.*)\\\\.pdf\" ignore case related folder \"rel\"\n"
                + "  download metadata only profile \"tm\"\n"
                + "  consumer service \"svc.x\" arguments \"<a/>\" add name to \"b\" name \"n\" as value add \"k\" to \"c\"\n"
                + " }\n"
                + "}");
        assertEquals("inner", p.profiles().get(0).name());
        Construct c = p.construct("c");
        assertTrue(c.consume());
        assertFalse(c.expand());
        // "prepend asset name" is what sets includeAssetName.
        assertTrue(c.includeAssetName());
        // Without a separator clause the rename separator is empty, and the function component is
        // the second value, after the xpath one.
        assertEquals("", c.renameRules().separator());
        assertEquals("x", c.renameRules().extension());
        assertEquals(NameComponent.TYPE_FUNCTION, c.renameRules().values().get(1).type());
        assertEquals(NameComponent.TYPE_LITERAL, c.directoryPathRules().values().get(0).type());
        assertEquals(FolderLayoutAttributes.LAYOUT_COLLECTION, c.folderLayoutAttributes().layoutType());
        assertEquals(2, c.folderLayoutAttributes().nbParents());
        // "same" maps to OVERWRITE, while a construct with no collision clause gets RENAME, as d
        // shows below.
        assertEquals(Construct.OVERWRITE, c.filenameCollisions());
        assertEquals("rel", c.relatedAttributes().folder());
        // The related regex captures "A" from "A.PDF" despite the case, and {1} places it in the
        // template, giving A.toc.
        assertEquals("A.toc", c.relatedAttributes().related().get(0).parseAssetName("A.PDF"));
        MetadataDownloadAttributes mda = c.metadataDownloadAttributes();
        // "only" turns content download off while keeping metadata, and "profile" sets the
        // transform profile to tm.
        assertTrue(mda.downloadMeta());
        assertFalse(mda.downloadContent());
        assertEquals("tm", mda.transformMetaProfile());
        ConsumerService svc = c.service();
        assertEquals("<a/>", svc.arguments());
        assertEquals("n", svc.additions().get(0).name());
        // "as value" gives a VALUE addition, while "add k to c" without a name gives ELEMENT and a
        // null name.
        assertEquals(ConsumerService.Addition.As.VALUE, svc.additions().get(0).as());
        assertEquals(ConsumerService.Addition.As.ELEMENT, svc.additions().get(1).as());
        assertNull(svc.additions().get(1).name());

        // A construct may be unnamed. "download content only" turns metadata off and leaves the
        // transform profile at its default constant.
        Construct d = Profile.compile("profile p { construct { match any download content only } }").constructs().get(0);
        assertFalse(d.metadataDownloadAttributes().downloadMeta());
        assertEquals(MetadataDownloadAttributes.ARCITECTA_PROFILE, d.metadataDownloadAttributes().transformMetaProfile());
        assertEquals(Construct.RENAME, d.filenameCollisions());
    }

    @Test
    public void syntaxErrorsGiveLineAndPosition() throws Throwable {

        // The misspelled keyword nme on the third line is the syntax error.
        String text = "profile p {\n  construct c {\n    match asset nme \"x\"\n  }\n}";
        ExSyntaxError e = assertThrows(ExSyntaxError.class, () -> Profile.compile(text));
        assertEquals(3, e.line());
        // position is a character offset into the whole text, not into its line.
        assertEquals(text.indexOf("nme"), e.position());
        // expected lists the quoted tokens the parser would accept at that point, including
        // "switch".
        assertTrue(e.expected().contains("\"switch\""));
        assertTrue(e.getMessage().contains("Unexpected \"nme\""));

        String unterminated = "profile p {\n /* open";
        e = assertThrows(ExSyntaxError.class, () -> Profile.compile(unterminated));
        assertEquals(2, e.line());
        // An unclosed block comment is reported at the last character of the input, on the line
        // where the input ends.
        assertEquals(unterminated.length() - 1, e.position());

        e = assertThrows(ExSyntaxError.class, () -> Profile.compile("profile p { construct c { match any folder layout collection parents 99999999999 } }"));
        // A parents count beyond the accepted number range is reported as a syntax error.
        assertTrue(e.getMessage().contains("Number out of range"));
    }
}
