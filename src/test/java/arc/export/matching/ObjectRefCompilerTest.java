/*
 * Tests ObjectRefCompiler in two parts. The first is how a Profile's constructs are picked for
 * refs from each iterator type, and how CollectionIterator skips children already marked
 * processed. The second is how ConsumerOutput writes content, metadata and symlinks into a
 * temporary export folder under the collision options. Helpers build asset and collection refs and
 * compile one-construct profiles. A LocalConsumer then exports a single ref, and the tests inspect
 * the files and links left in tmp/out.
 */
package arc.export.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.export.matching.consumer.DisplayConsumer;
import arc.export.object.AssetSymlink;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.export.object.ObjectRefMimeType;
import arc.mime.NamedMimeType;
import arc.streams.LongFileInputStream;
import arc.xml.XmlDoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ObjectRefCompilerTest {

    @TempDir
    Path tmp;

    /**
     * A null ctype means the asset has no content. The root namespace "/" gives a null namespace
     * and no doubled slash, so ("/", "x") has path "/x". The metadata element holds "m" plus the
     * id, which the metadata tests search for.
     */
    private static ObjectRef asset(long id, String ns, String name, String ctype) {

        ContentRef content = (ctype == null) ? null
                : new ContentRef(new ObjectRefMimeType(ctype, "bin"), 5, 2, null);
        String path = ("/".equals(ns) ? "" : ns) + "/" + name;
        return new ObjectRef(id, name, new NamedMimeType("content/unknown"), "/".equals(ns) ? null : ns, path,
                content, new XmlDoc.Element("meta", "m" + id));
    }

    private static ObjectRef collection(String path, List<ObjectRef> children) {

        // The name is the last path segment, and true marks the ref as a collection.
        ObjectRef c = new ObjectRef(path.substring(path.lastIndexOf('/') + 1), true);
        c.setPath(path);
        c.setChildren(children);
        return c;
    }

    /**
     * The results below show that the first matching construct is reported, so the specific pdf
     * and pdfdir rules sit before the catch-all col and other rules. DisplayConsumer prints the
     * choices, and the regex turns each "Consume:" line into a name=construct pair, in output
     * order.
     */
    private static List<String> consumed(ObjectRefIterator it) throws Throwable {

        Profile p = Profile.compile("profile p {\n"
                + " construct pdf { match asset and content type \"application/pdf\" consume }\n"
                + " construct pdfdir { match collection and contains content type \"application/pdf\" consume }\n"
                + " construct col { match collection consume }\n"
                + " construct other { match asset consume }\n"
                + "}");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectRefCompiler(null, p, 1).process(it, new DisplayConsumer(new PrintStream(bos, true)), true, true);
        List<String> r = new ArrayList<String>();
        Matcher m = Pattern.compile("Consume: (\\S+) \\[construct: (\\S+)").matcher(bos.toString());
        while (m.find()) {
            r.add(m.group(1) + "=" + m.group(2));
        }
        return r;
    }

    @Test
    public void processPicksTheConstructForEachRef() throws Throwable {

        ObjectRef pdf = asset(1, "/ns", "a.pdf", "application/pdf");
        ObjectRef txt = asset(2, "/ns", "b.txt", "text/plain");
        List<ObjectRef> children = new ArrayList<ObjectRef>();
        children.add(asset(3, "/ns/docs", "c.pdf", "application/pdf"));
        children.add(asset(4, "/ns/docs", "d", null));
        ObjectRef docs = collection("/ns/docs", children);
        ObjectRef empty = collection("/ns/empty", null);

        // A single-asset iterator yields only that asset.
        assertEquals(List.of("a.pdf=pdf"), consumed(new SingleAssetRefIterator(pdf)));
        // A multi iterator yields the collections themselves, not their children. Docs matches
        // pdfdir because it holds a pdf child, while empty has no children and falls to col.
        assertEquals(List.of("a.pdf=pdf", "b.txt=other", "docs=pdfdir", "empty=col"),
                consumed(new MultiAssetRefIterator(List.of(pdf, txt, docs, empty))));
        // CollectionIterator yields the children instead. d has no content, so it misses the pdf
        // rule and goes to other.
        assertEquals(List.of("c.pdf=pdf", "d=other"), consumed(new CollectionIterator(docs)));
    }

    /**
     * A ref with a path but no id, used to test skipping by path.
     */
    private static ObjectRef pathOnly(String path) {

        ObjectRef r = new ObjectRef();
        r.setPath(path);
        return r;
    }

    @Test
    public void processedChildrenAreSkippedByIdElseByPath() throws Throwable {

        ObjectRef c = asset(8, "/ns", "c", null);
        CollectionIterator it = new CollectionIterator(
                collection("/ns", List.of(asset(7, "/ns", "a", null), pathOnly("/ns/b"), c)));
        // Marks id 7 as processed through a ref with a different name and path. Child a is still
        // skipped, so an id, when present, decides the match.
        it.processed(new ObjectRef(7, "x", null, null, "/other/x", null, null));
        // Two path-only refs with the same path match, so b is skipped.
        it.processed(pathOnly("/ns/b"));
        // A ref without an id never equals one with an id, even on the same path.
        it.processed(pathOnly("/ns/c"));
        assertTrue(it.hasNext());
        assertEquals(c, it.next());
        assertFalse(it.hasNext());
    }

    /**
     * Writes each consumed object under the export path: content from a local file, or a symlink.
     */
    private static class LocalConsumer implements Consumer {

        /**
         * The export folder that every output of this consumer is written under.
         */
        private File _export;

        /**
         * A local file whose bytes serve as the content of each asset that has an id.
         */
        private File _content;

        /**
         * The link target used for refs that have no positive id.
         */
        private AssetSymlink _relatedLink;

        LocalConsumer(File export, File content, AssetSymlink relatedLink) {

            _export = export;
            _content = content;
            _relatedLink = relatedLink;
        }

        public boolean consume(Construct c, ObjectRef ar, Attributes attrs, ConsumerOutput out) throws Throwable {

            // Symlink refs are checked first, so a symlink ref is never copied as content,
            // whatever its id.
            if (ar.isSymLink()) {
                return out.symlinkFrom(_export, ar.symlink());
            }
            if (ar.id() <= 0) {
                // A related object, known only by its path.
                return out.symlinkFrom(_export, _relatedLink);
            }
            // A new stream is opened on every call, so each export reads the file's current text.
            return out.copyFrom(new LongFileInputStream(_content), _export, null);
        }

        public void terminate() {

        }

        public boolean transformMetaProfileExists(String profile) {

            return true;
        }
    }

    /**
     * Compiles a profile whose single construct matches anything and consumes, with the given
     * options appended, and exports one ref into tmp/out. Every call in a test shares that folder,
     * which is what makes later exports collide with earlier files. A no-op progress handler is
     * set here, unlike the tests whose names say they run without one.
     */
    private ObjectRefCompiler export(String construct, ObjectRef root, ObjectRef a, File content,
            AssetSymlink related) throws Throwable {

        File out = tmp.resolve("out").toFile();
        // mkdirs leaves an existing folder alone, so repeated calls share it.
        out.mkdirs();
        Profile p = Profile.compile("profile p { construct c { match any consume " + construct + " } }");
        ObjectRefCompiler orc = new ObjectRefCompiler(root, p, 1);
        orc.setProgressHandler(new TaskProgressHandler() {

            public void begin() {

            }

            public void completed(long nb, long nbCopied) {

            }

            public void end() {

            }
        });
        orc.process(new SingleAssetRefIterator(a), new LocalConsumer(out, content, related), true, true);
        return orc;
    }

    private Path link(String name) throws Throwable {

        // readSymbolicLink returns the stored target unresolved, so the assertions compare it with
        // the exact path that was written.
        return Files.readSymbolicLink(tmp.resolve("out").resolve(name));
    }

    /**
     * A link element naming a target file that exists.
     */
    private AssetSymlink target(String name) throws Throwable {

        // The target file holds its own name, and the link element holds its absolute path.
        Path t = Files.writeString(tmp.resolve(name), name);
        return new AssetSymlink(new XmlDoc.Element("link", t.toString()), false);
    }

    private String read(String name) throws Throwable {

        return Files.readString(tmp.resolve("out").resolve(name));
    }

    @Test
    public void consumerOutputWritesContentAndSymlinksWithCollisionRules() throws Throwable {

        File src = tmp.resolve("data").toFile();
        Files.writeString(src.toPath(), "hello");
        ObjectRef a = asset(1, "/ns", "data.txt", "text/plain");

        // The first export writes data.txt and data.txt.meta.xml, the latter holding the m1 meta
        // value.
        export("download metadata", null, a, src, null);
        assertEquals("hello", read("data.txt"));
        assertTrue(read("data.txt.meta.xml").contains("m1"));

        Files.writeString(src.toPath(), "again");
        // The default collision rule renames: the suffix goes before the extension, giving
        // data_1.txt, and the metadata file follows the new name.
        export("download metadata", null, a, src, null);
        assertEquals("again", read("data_1.txt"));
        assertTrue(read("data_1.txt.meta.xml").contains("m1"));

        Files.writeString(src.toPath(), "third");
        // With ignore, data.txt keeps "hello" and no data_2.txt is created.
        export("filename collisions ignore", null, a, src, null);
        assertEquals("hello", read("data.txt"));
        assertFalse(tmp.resolve("out/data_2.txt").toFile().exists());
        // With same, the existing data.txt is overwritten with "third".
        export("filename collisions same", null, a, src, null);
        assertEquals("third", read("data.txt"));

        AssetSymlink one = target("one");
        ObjectRef l = new ObjectRef(5, "lnk", null, "/ns", "/ns/lnk", null, null, one);
        // Links follow the same default rename rule: the second export becomes lnk_1, pointing at
        // the same target.
        export("", null, l, null, null);
        export("", null, l, null, null);
        assertEquals(tmp.resolve("one"), link("lnk"));
        assertEquals(tmp.resolve("one"), link("lnk_1"));
        // A skipped collision leaves the link as it is.
        ObjectRef l2 = new ObjectRef(5, "lnk", null, "/ns", "/ns/lnk", null, null, target("two"));
        export("filename collisions ignore", null, l2, null, null);
        assertEquals(tmp.resolve("one"), link("lnk"));
        assertFalse(tmp.resolve("out/lnk_2").toFile().exists());
        // A link whose target does not exist still takes its name.
        ObjectRef l3 = new ObjectRef(6, "lnk1", null, "/ns", "/ns/lnk1", null, null,
                new AssetSymlink(new XmlDoc.Element("link", tmp.resolve("gone").toString()), false));
        export("", null, l3, null, null);
        export("", null, l3, null, null);
        // The second export collides with lnk1 and becomes lnk1_1, still pointing at the absent
        // "gone" path.
        assertEquals(tmp.resolve("gone"), link("lnk1_1"));
    }

    @Test
    public void assetInTheExportRootNamespaceIsWrittenAtTheTop() throws Throwable {

        File src = tmp.resolve("data").toFile();
        Files.writeString(src.toPath(), "hello");
        ObjectRef a = asset(1, "/ns", "data.txt", "text/plain");
        // The root ref is an asset in the same /ns namespace, and with the collection layout the
        // file lands directly in out with no subfolder.
        export("folder layout collection", asset(2, "/ns", "first", null), a, src, null);
        assertEquals("hello", read("data.txt"));
    }

    @Test
    public void consumerErrorReachesCallerWithoutProgressHandler() throws Throwable {

        Profile p = Profile.compile("profile p { construct c { match any consume } }");
        // The content file does not exist, so the copy in LocalConsumer fails with
        // FileNotFoundException. With no progress handler set, process must rethrow that
        // exception.
        LocalConsumer lc = new LocalConsumer(tmp.toFile(), tmp.resolve("missing").toFile(), null);
        assertThrows(FileNotFoundException.class, () -> new ObjectRefCompiler(null, p, 1)
                .process(new SingleAssetRefIterator(asset(1, "/ns", "a", "text/plain")), lc, true, true));
    }

    @Test
    public void relatedSymlinkPointsAtItsOwnTarget() throws Throwable {

        File src = tmp.resolve("data").toFile();
        Files.writeString(src.toPath(), "hello");
        ObjectRef a = asset(1, "/ns", "data.txt", "text/plain");

        // The related path option names the link data.toc, and its target is the toc file given as
        // the related link.
        export("related path \"data.toc\"", null, a, src, target("toc"));
        assertEquals(tmp.resolve("toc"), link("data.toc"));

        // The link exists: with collisions ignored it is kept, and the asset still counts as
        // consumed.
        ObjectRefCompiler orc = export("related path \"data.toc\" filename collisions ignore download metadata",
                null, a, src, target("other"));
        assertEquals(tmp.resolve("toc"), link("data.toc"));
        // totalConsumed still counts the one asset even though its related link was skipped.
        assertEquals(1, orc.totalConsumed());
    }

    @Test
    public void symlinkUnderRootNamespaceKeepsFolderLayout() throws Throwable {

        // With "/" as root, the link in namespace /a keeps that folder and ends up at out/a/lnk.
        ObjectRef root = collection("/", null);
        ObjectRef l = new ObjectRef(5, "lnk", null, "/a", "/a/lnk", null, null, target("one"));
        export("folder layout collection", root, l, null, null);
        assertEquals(tmp.resolve("one"), link("a/lnk"));
    }
}
