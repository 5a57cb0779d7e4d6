/*
 * Exports assets from a StandInServer to local directories with AssetDownload. The @BeforeAll hook
 * starts the server on a static temp directory shared by every test, opens one connection, and
 * creates the fixture: 103 assets in /exp, assets in /exp/s1 and /exp/s1/s2, one in /other, and an
 * XSLT asset named wrap in /profiles. Each test compiles an export profile, supplies a namespace
 * or query iterator, writes into its own subdirectory of the temp directory, and compares the
 * sorted relative file list. The connection and fixture are shared, and one test adds assets under
 * /rel, so tests must not rely on /rel staying empty.
 */
package arc.mf.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.Profile;
import arc.export.object.ObjectRef;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * AssetDownload over the namespace and query iterators, against the stand-in server.
 */
class AssetDownloadTest {

    /**
     * 103 is more than the page size of 100, so a namespace walk has to fetch a second page.
     */
    private static final int NB_TOP = 103;

    @TempDir
    static Path _dir;

    private static StandInServer _server;
    private static ServerClient.Connection _cxn;

    @BeforeAll
    static void start() throws Throwable {
        _server = FileImportTest.standIn(_dir);
        // The client connects over loopback to the port the server reports.
        _cxn = new RemoteServer("127.0.0.1", _server.tcpPort(), false, false).open();
        _cxn.connect("test", "alice", "alice-pw");
        // More than one page (the stand-in pages by 100) in /exp, and two levels of sub-namespaces.
        for (int i = 1; i <= NB_TOP; i++) {
            create("/exp", "f" + i + ".txt", "file " + i, null);
        }
        create("/exp/s1", "x.txt", "x", "<meta><doc><k>x</k></doc></meta>");
        create("/exp/s1", "y.txt", "y", null);
        create("/exp/s1/s2", "z.txt", "z", null);
        create("/other", "o.txt", "o", null);
        // The stylesheet wraps the children of /meta in a wrapped element; the metadata-profile
        // test refers to it by the name wrap.
        FileImportTest.createAsset(_cxn, "<namespace create=\"true\">/profiles</namespace><name>wrap</name>"
                + "<type>application/arc-acp-xslt</type>",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:template match=\"/meta\"><meta><wrapped><xsl:copy-of select=\"*\"/></wrapped></meta>"
                        + "</xsl:template></xsl:stylesheet>");
    }

    @AfterAll
    static void stop() throws Throwable {
        _cxn.close();
        _server.stop();
    }

    private static void create(String ns, String name, String content, String meta) throws Throwable {
        // meta is appended as raw XML after the name, and null means no metadata.
        FileImportTest.createAsset(_cxn, "<namespace create=\"true\">" + ns + "</namespace><name>" + name + "</name>"
                + (meta == null ? "" : meta), content);
    }

    /**
     * Only the path is set, so the reference names a namespace.
     */
    private static ObjectRef namespace(String path) {
        ObjectRef ref = new ObjectRef();
        ref.setPath(path);
        return ref;
    }

    private static AssetDownload download(String profile, File out, arc.export.matching.ObjectRefIterator it)
            throws Throwable {
        AssetDownload.Options ops = new AssetDownload.Options();
        // The export directory is created before AssetDownload is given it.
        out.mkdirs();
        ops.setExportPath(out);
        return new AssetDownload(new ObjectRefCompiler(null, Profile.compile(profile), 1), ops, it);
    }

    private static List<String> files(File dir) throws Throwable {
        // The walk is recursive and returns sorted paths relative to dir, so the expected lists
        // can be compared exactly.
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            return s.filter(Files::isRegularFile).map(p -> dir.toPath().relativize(p).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    @Test
    void aNamespaceIsExportedWithItsSubNamespacesAcrossPages() throws Throwable {
        NamespaceRefIterator it = new NamespaceRefIterator(namespace("/exp"), _cxn);
        // The total is 103 plus x, y and z from the two sub-namespaces, 106; /other is not
        // included.
        assertEquals(NB_TOP + 3, it.totalNb());
        File out = _dir.resolve("ns").toFile();
        AssetDownload ad = download("profile e { construct all { match asset consume } }", out, it);
        assertEquals(NB_TOP + 3, ad.execute(_cxn));
        assertEquals(NB_TOP + 3, ad.consumedCount());
        List<String> files = files(out);
        assertEquals(NB_TOP + 3, files.size());
        // Assets from the sub-namespaces are expected at the root of the export directory as bare
        // names.
        assertTrue(files.containsAll(List.of("f1.txt", "f103.txt", "x.txt", "y.txt", "z.txt")), files.toString());
        // f101.txt comes from the second page, so its content shows that page was exported.
        assertEquals("file 101", Files.readString(new File(out, "f101.txt").toPath()));
    }

    @Test
    void peekLooksIntoTheNextPage() throws Throwable {
        NamespaceRefIterator it = new NamespaceRefIterator(namespace("/exp"), _cxn);
        // peek takes a zero-based index: 99 is the 100th asset and 100 is the first of the next
        // page. Assets come in creation order, not name order.
        assertEquals("f100.txt", it.peek(99).name());
        assertEquals("f101.txt", it.peek(100).name());
    }

    @Test
    void queriedAssetsAreExportedWithTheirTransformedMetadata() throws Throwable {
        ObjectRef ref = new ObjectRef();
        // This selects x.txt and y.txt (z.txt is in s2, not s1) plus o.txt, which makes 3.
        ref.setWhere("namespace='/exp/s1' or name='o.txt'");
        File out = _dir.resolve("query").toFile();
        AssetDownload ad = download("profile e { construct all { match asset consume download metadata profile wrap } }",
                out, new QueryAssetRefIterator(ref, _cxn));
        assertEquals(3, ad.execute(_cxn));
        // Each asset gets a .meta.xml file next to it, including the two created without metadata.
        assertEquals(List.of("o.txt", "o.txt.meta.xml", "x.txt", "x.txt.meta.xml", "y.txt", "y.txt.meta.xml"),
                files(out));
        // x.txt's metadata was run through the wrap stylesheet before being written.
        assertTrue(Files.readString(new File(out, "x.txt.meta.xml").toPath())
                .contains("<meta><wrapped><doc><k>x</k></doc></wrapped></meta>"));

        // A profile the server does not have exports nothing.
        out = _dir.resolve("missing").toFile();
        ad = download("profile e { construct all { match asset consume download metadata profile nope } }", out,
                new QueryAssetRefIterator(ref, _cxn));
        // A missing metadata profile yields 0 exported and leaves the directory empty.
        assertEquals(0, ad.execute(_cxn));
        assertEquals(List.of(), files(out));
    }

    @Test
    void aRelatedAssetWithQuotesAndMarkupInItsNameIsExported() throws Throwable {
        create("/rel", "main.txt", "main", null);
        // The name is XML-escaped only because it sits inside the creation document; the stored
        // name is o'neil & <co>.txt.
        create("/rel", "o'neil &amp; &lt;co&gt;.txt", "related", null);
        ObjectRef ref = new ObjectRef();
        ref.setWhere("namespace='/rel'");
        File out = _dir.resolve("related").toFile();
        AssetDownload ad = download("profile e { construct all { match name \"main.txt\" consume"
                + " related path \"o'neil & <co>.txt\" } }", out, new QueryAssetRefIterator(ref, _cxn));
        ad.execute(_cxn);
        assertEquals(List.of("main.txt", "o'neil & <co>.txt"), files(out));
        assertEquals("related", Files.readString(new File(out, "o'neil & <co>.txt").toPath()));
    }

    @Test
    void terminateStopsTheDownload() throws Throwable {
        File out = _dir.resolve("terminated").toFile();
        out.mkdirs();
        AssetDownload.Options ops = new AssetDownload.Options();
        ops.setExportPath(out);
        // The anonymous subclass calls terminate right after the first asset is consumed.
        AssetDownload ad = new AssetDownload(new ObjectRefCompiler(null,
                Profile.compile("profile e { construct all { match asset consume } }"), 1), ops,
                new NamespaceRefIterator(namespace("/exp"), _cxn)) {
            @Override
            public void consumed(Construct c, ObjectRef ao, long nbBytes) {
                super.consumed(c, ao, nbBytes);
                terminate();
            }
        };
        try {
            // execute may throw once it has been terminated, so any Throwable is ignored and only
            // the results are checked.
            ad.execute(_cxn);
        } catch (Throwable t) {
            // Terminated.
        }
        // Termination stops the walk after exactly one asset, the first in creation order.
        assertEquals(1, ad.consumedCount());
        assertEquals(List.of("f1.txt"), files(out));
    }
}
