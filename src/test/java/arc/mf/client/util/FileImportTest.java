/*
 * Imports local folders into a StandInServer through FileImport and FileArchiveImport, then checks
 * the assets through queries on a shared connection. tree() builds each test's folder under the
 * class's temporary directory. compiler() compiles a profile text into a FileSystemCompiler, and
 * options() sets the target namespace. Each test uses its own folder and namespace, so the assets
 * of one test do not show up in another's queries.
 */
package arc.mf.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.file.matching.ArchiveFormat;
import arc.file.matching.Construct;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.MultiFileIterator;
import arc.file.matching.Profile;
import arc.file.matching.constructs.MatchAnyConstruct;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.streams.StreamCopy;
import arc.xml.XmlDoc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * FileImport and FileArchiveImport against the stand-in server.
 */
class FileImportTest {

    @TempDir
    static Path _dir;

    private static StandInServer _server;
    private static ServerClient.Connection _cxn;

    @BeforeAll
    static void start() throws Throwable {
        // One server and one logged-on connection are shared by all tests; they are closed in
        // stop().
        _server = standIn(_dir);
        _cxn = new RemoteServer("127.0.0.1", _server.tcpPort(), false, false).open();
        _cxn.connect("test", "alice", "alice-pw");
    }

    @AfterAll
    static void stop() throws Throwable {
        _cxn.close();
        _server.stop();
    }

    /**
     * The settings hold a single user, alice in domain test, and the server listens on a free TCP
     * port only.
     */
    static StandInServer standIn(Path dir) throws Throwable {
        File data = dir.resolve("data").toFile();
        data.mkdirs();
        File settings = dir.resolve("settings.xml").toFile();
        Files.writeString(settings.toPath(),
                "<settings><domain name=\"test\"><user name=\"alice\" password=\"alice-pw\"/></domain></settings>");
        StandInServer s = new StandInServer(settings, data);
        s.start(0, -1, -1);
        return s;
    }

    /**
     * Files given as path=content; a path ending in / is an empty directory.
     */
    static File tree(String name, String... files) throws Throwable {
        // Each entry is split at its first "=" only, so content may contain "=". "zero.txt="
        // writes an empty file, while a path ending in "/" has no "=" and becomes an empty
        // directory.
        File root = _dir.resolve(name).toFile();
        for (String f : files) {
            String[] pc = f.split("=", 2);
            File file = new File(root, pc[0]);
            if (pc[0].endsWith("/")) {
                file.mkdirs();
            } else {
                // Parents are created first, so nested paths such as sub/deep/c.dat work without
                // listing their directories.
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), pc[1]);
            }
        }
        return root;
    }

    private static FileSystemCompiler compiler(File root, String profile) throws Throwable {
        FileSystemCompiler fsc = new FileSystemCompiler(root, Profile.compile(profile), 1);
        // Set to zero; every test writes its files moments before importing them.
        fsc.setMinQuiescentTime(0);
        return fsc;
    }

    private static FileImport.Options options(String ns) {
        FileImport.Options ops = new FileImport.Options();
        ops.setNamespace(ns);
        return ops;
    }

    private static XmlDoc.Element query(String where) throws Throwable {
        return _cxn.execute("asset.query", "<where>" + where + "</where><action>get-meta</action>");
    }

    /**
     * Sends the UTF-8 bytes of content as the asset's single input. The length given to
     * GeneratedInput is b.length, matching what copyTo writes.
     */
    static void createAsset(ServerClient.Connection cxn, String args, String content) throws Throwable {
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        ServiceRequest sr = new ServiceRequest(cxn, "asset.create", args, 1);
        try {
            sr.add(new ServerClient.GeneratedInput("text/plain", null, null, b.length, null) {
                @Override
                protected void copyTo(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
                    os.write(b);
                    os.close();
                }
            });
            sr.execute();
        } finally {
            // Closed in finally, so the request is released even when execute() throws.
            sr.close();
        }
    }

    @Test
    void importsTheTreeWithItsMetadataAndCountsASecondRun() throws Throwable {
        // skip.log matches no construct and emptydir/ is only a directory. That leaves four
        // assets: a.txt, sub/b.txt, sub/deep/c.dat and the zero-length zero.txt.
        File root = tree("t1", "a.txt=alpha", "sub/b.txt=beta", "sub/deep/c.dat=gamma", "skip.log=x", "zero.txt=",
                "emptydir/");
        String profile = "profile p {\n"
                + " construct texts { match extension \"txt\" consume metadata { literal \"<doc><kind>text</kind></doc>\" known type } }\n"
                + " construct dats { match extension \"dat\" consume }\n"
                + " construct empties { match directory name \"emptydir\" consume include empty directories }\n}";
        FileImport.Options ops = options("/imp");
        // Checksum validation is turned on in both the options and the compiler, so both sides
        // have a checksum to compare.
        ops.setValidateCsum(true);
        FileSystemCompiler fsc = compiler(root, profile);
        fsc.setValidateCsum(true);
        FileImportStatistics st = new FileImport(fsc, ops).execute(_cxn);
        assertEquals(4, st.numberOfAssetsCreated());
        assertEquals(0, st.numberOfAssetsUpdated() + st.numberOfFilesSkipped());
        assertEquals(1, st.numberOfZeroLengthFiles());

        XmlDoc.Element re = query("namespace>='/imp'");
        assertEquals(List.of("/imp/a.txt", "/imp/sub/b.txt", "/imp/sub/deep/c.dat", "/imp/zero.txt"),
                new ArrayList<String>(re.values("asset/path")));
        assertEquals("text", re.value("asset[name='b.txt']/meta/doc/kind"));
        // The dats construct consumes without metadata, so c.dat has no meta element, while its
        // size is the 5 bytes of "gamma".
        assertNull(re.element("asset[name='c.dat']/meta"));
        assertEquals("5", re.value("asset[name='c.dat']/content/size"));
        assertTrue(_cxn.execute("asset.namespace.exists", "<namespace>/imp/emptydir</namespace>").booleanValue("exists"));

        // The second run gives a.txt a new version and leaves the others as they are.
        Files.writeString(new File(root, "a.txt").toPath(), "alpha, changed");
        fsc = compiler(root, profile);
        fsc.setValidateCsum(true);
        FileImport fi = new FileImport(fsc, ops);
        st = fi.execute(_cxn);
        // The namespace of the empty directory is there already.
        assertEquals(1, fi.skippedCount());
        assertEquals(0, st.numberOfAssetsCreated());
        assertEquals(1, st.numberOfAssetsUpdated());
        assertEquals(3, st.numberOfFilesSkipped());
        re = query("namespace='/imp' and name='a.txt'");
        assertEquals("2", re.value("asset/@version"));
        assertEquals("14", re.value("asset/content/size"));
    }

    @Test
    void aChecksumMismatchIsRetried() throws Throwable {
        File root = tree("t7", "a.txt=alpha");
        // The compiler does not compute the local checksum here, so it never matches the server's.
        FileImport.Options ops = options("/csum");
        ops.setValidateCsum(true);
        List<Throwable> retried = new ArrayList<Throwable>();
        // retryWait records the error and calls terminate(), so the import stops after the first
        // retry and execute() throws.
        FileImport fi = new FileImport(compiler(root, "profile p { construct all { match file consume } }"), ops) {
            @Override
            public void retryWait(Construct c, String path, Throwable t) {
                retried.add(t);
                terminate();
            }
        };
        assertThrows(Throwable.class, () -> fi.execute(_cxn));
        assertTrue(retried.get(0) instanceof CsumMismatchException, String.valueOf(retried));
    }

    @Test
    void aDryRunAndExecuteTestListTheMatches() throws Throwable {
        File root = tree("t2", "a.txt=alpha", "sub/b.txt=beta", "skip.log=x");
        String profile = "profile p { construct texts { match extension \"txt\" consume } }";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        FileImport fi = new FileImport(compiler(root, profile), options("/dry"));
        // Testing mode makes it a dry run: the two .txt matches are reported as skipped, and the
        // count query shows nothing was created.
        fi.setTesting(true);
        fi.setVerbose(true, new PrintStream(bo, true));
        assertEquals(2, fi.execute(_cxn).numberOfFilesSkipped());
        assertEquals("0", _cxn.execute("asset.query", "<where>namespace>='/dry'</where><action>count</action>").value("value"));
        String[] lines = bo.toString().split("\n");
        // Verbose mode writes one line per match, here a.txt and sub/b.txt.
        assertEquals(2, lines.length);
        assertTrue(lines[1].startsWith("Consume: sub/b.txt [construct: texts"), lines[1]);

        bo.reset();
        // executeTest on a fresh FileImport must print the same lines as the verbose dry run
        // above.
        new FileImport(compiler(root, profile), options("/dry")).executeTest(new PrintStream(bo, true));
        assertEquals(List.of(lines), List.of(bo.toString().split("\n")));
    }

    @Test
    void anArchiveImportSendsTheSetAsOneArchive() throws Throwable {
        File root = tree("t3", "a.txt=alpha", "sub/b.txt=beta");
        // Matches everything, consumes it and packs it as a ZIP at level 0.
        Construct c = new MatchAnyConstruct("zip");
        c.setConsume(true);
        c.setArchiveFormat(ArchiveFormat.ZIP);
        c.setArchiveLevel(0);
        FileSystemCompiler fsc = new FileSystemCompiler(root, new Profile("p", null, c), 1);
        fsc.setMinQuiescentTime(0);
        // The iterator covers a.txt and the sub folder; the whole set is sent as one asset named
        // after the root folder, t3.
        FileImportStatistics st = new FileArchiveImport(fsc, c, options("/arch"),
                new MultiFileIterator(List.of(new File(root, "a.txt"), new File(root, "sub")))).execute(_cxn);
        assertEquals(1, st.numberOfAssetsCreated());

        XmlDoc.Element re = query("namespace='/arch'");
        assertEquals("/arch/t3", re.value("asset/path"));
        assertEquals("application/zip", re.value("asset/content/type"));
        ServerClient.StreamsOutput out = new ServerClient.StreamsOutput();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        out.add(content);
        out.setNbOutputs(1);
        _cxn.execute("asset.content.get", "<id>" + re.value("asset/@id") + "</id>", null, out);
        List<String> entries = new ArrayList<String>();
        // Reads each entry's name and full content from the returned ZIP, in stored order, to
        // compare with the local tree.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(content.toByteArray()))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                entries.add(e.getName() + "=" + new String(zis.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("a.txt=alpha", "sub/b.txt=beta"), entries);
    }

    @Test
    void anXsltTemplateStoredAsAnAssetTransformsTheMetadata() throws Throwable {
        // Stores an XSLT template as asset "upper". It upper-cases doc/kind and writes the
        // targetFilename parameter into the summary.
        createAsset(_cxn, "<namespace create=\"true\">/templates</namespace><name>upper</name>"
                + "<type>application/arc-fcp-xslt</type>",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:param name=\"targetFilename\"/><xsl:template match=\"/doc\"><meta><summary><kind>"
                        + "<xsl:value-of select=\"translate(kind, 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')\"/>"
                        + "</kind><file><xsl:value-of select=\"$targetFilename\"/></file></summary></meta>"
                        + "</xsl:template></xsl:stylesheet>");
        File root = tree("t4", "a.txt=alpha");
        // The metadata is transformed with the "upper" template, so the stored meta holds summary,
        // not the literal doc element.
        String profile = "profile p { construct texts { match extension \"txt\" consume metadata {"
                + " literal \"<doc><kind>text</kind></doc>\" known type transform \"doc\" use template \"upper\" } } }";
        new FileImport(compiler(root, profile), options("/xslt")).execute(_cxn);
        XmlDoc.Element re = query("namespace='/xslt'");
        assertEquals("TEXT", re.value("asset/meta/summary/kind"));
        assertEquals("a.txt", re.value("asset/meta/summary/file"));
        assertNull(re.element("asset/meta/doc"));
    }

    @Test
    void aServiceConstructGetsTheNamespaceOfTheFilesFolder() throws Throwable {
        File root = tree("t5", "top.txt=top", "sub/b.txt=beta");
        // The construct's files go to asset.create, with each file's namespace and name added as
        // values. A file in sub therefore lands in /svc/sub.
        String profile = "profile p { construct svc { match extension \"txt\" consume"
                + " consumer service \"asset.create\" arguments \"<namespace create='true'/><name/>\""
                + " add namespace to \"namespace\" as value add name to \"name\" as value } }";
        new FileImport(compiler(root, profile), options("/svc")).execute(_cxn);
        assertEquals(new TreeSet<String>(List.of("/svc/top.txt", "/svc/sub/b.txt")),
                new TreeSet<String>(query("namespace>='/svc'").values("asset/path")));
    }

    @Test
    void anEmptyDirectoryBecomesACollectionInTheParentAsset() throws Throwable {
        // A collection asset that the imported directory should join.
        String parent = _cxn.execute("asset.create",
                "<namespace create=\"true\">/col</namespace><name>parent</name><collection>true</collection>")
                .value("id");
        File root = tree("t8", "e/");
        String profile = "profile p { construct empties { match directory consume include empty directories } }";
        FileImport.Options ops = options("/col");
        ops.setParentAssetPath("/col/parent");
        new FileImport(compiler(root, profile), ops).execute(_cxn);
        XmlDoc.Element re = query("namespace='/col' and name='e'");
        assertEquals("true", re.value("asset/collection"));
        // The related element holds the parent's id, showing the new collection was made a member
        // of /col/parent.
        assertEquals(parent, re.value("asset/related[@type='is-member-of']"));

        // Already there: the second run skips it.
        FileImport fi = new FileImport(compiler(root, profile), ops);
        fi.execute(_cxn);
        assertEquals(1, fi.skippedCount());
    }

    @Test
    void anAssetGivenByIdMustExistAndUnnamedAssetsAreCreated() throws Throwable {
        File root = tree("t6", "a.txt=alpha", "b.txt=beta");
        String profile = "profile p { construct texts { match extension \"txt\" consume } }";
        FileImport.Options ops = options("/given");
        // No asset has this id, so the import fails, and the namespace check below shows nothing
        // was created.
        ops.setAssetId(999999);
        assertThrows(Throwable.class, () -> new FileImport(compiler(root, profile), ops).execute(_cxn));
        assertFalse(_cxn.execute("asset.namespace.exists", "<namespace>/given</namespace>").booleanValue("exists"));

        FileImport.Options unnamed = options("/unnamed");
        // With automatic naming off, both files are created as assets that have no name element.
        unnamed.setAutoName(false);
        assertEquals(2, new FileImport(compiler(root, profile), unnamed).execute(_cxn).numberOfAssetsCreated());
        XmlDoc.Element re = query("namespace='/unnamed'");
        assertEquals(2, re.elements("asset").size());
        assertNull(re.element("asset/name"));
    }
}
