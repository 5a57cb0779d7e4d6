/*
 * Runs the file-matching test programs through their main methods, the way users do, with
 * System.out and System.err captured. The main test writes a sample profile, builds a small file
 * tree under a temporary directory, and compares the sorted "Consume:" lines the program prints.
 * The other tests feed a broken profile and expect the error location, then start the other
 * programs without their inputs to check how each reports the failure.
 */
package arc.file.matching.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the test programs as users run them.
 */
public class TestFileMatchingTest {

    /**
     * A profile covering the construct kinds the main test expects. Tests import it through this
     * public constant. The nested profile "sub" is reached only through the "nested" construct's
     * "switch to profile".
     */
    public static final String PROFILE = String.join("\n",
            "/* several construct kinds and a nested profile */",
            "profile test \"Job 1 profile\" {",
            "    profile sub \"Files below sub\" {",
            "        construct subfiles { match file consume logical type \"sub/file\" }",
            "    }",
            "    construct readme { match file name \"readme.txt\" ignore case consume logical type is \"text/readme\" }",
            "    construct images {",
            "        match extension \"tif\" \"tiff\" and depth > 1",
            "        consume",
            "        metadata { from filename pattern \"scan_(\\d+)\\.tiff?\" separation \"<scan><nb>{1}</nb></scan>\" known type }",
            "    }",
            "    construct series {",
            "        match group named { extension \"dcm\" extension \"xml\" optional }",
            "        consume",
            "        archive to aar level 0",
            "    }",
            "    construct project { match directory and contains file \"project.xml\" consume archive to aar }",
            "    construct logs { match file pattern \".*\\.log\" consume no }",
            "    construct nested { match directory name \"sub\" switch to profile sub }",
            "    construct data {",
            "        match file and not (extension \"tmp\" or name \"skip.dat\")",
            "        consume",
            "        encapsulation type \"application/octet-stream\"",
            "    }",
            "}");

    /**
     * Makes the files (paths relative to root, one line of content each) with an old modification
     * time, so the compiler does not wait for them to settle.
     */
    public static File tree(File root, String... paths) throws Exception {
        // Each file's content is its own relative path plus a newline, and missing parent
        // directories are created first.
        for (String p : paths) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), (p + "\n").getBytes());
        }
        // Every file and directory under root gets a modification time one hour (3,600,000 ms) in
        // the past. The walk runs after all files are written, so parent directories that gained
        // entries are also back-dated.
        Files.walk(root.toPath()).forEach(p -> p.toFile().setLastModified(System.currentTimeMillis() - 3600000L));
        return root;
    }

    /**
     * Runs r with System.out and System.err redirected to buffers and returns {stdout, stderr}.
     * The original streams are put back even if r throws, so later tests print normally.
     */
    static String[] run(Runnable r) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ByteArrayOutputStream be = new ByteArrayOutputStream();
        // autoFlush is on, so output written through println reaches the buffers before they are
        // read.
        System.setOut(new PrintStream(bo, true));
        System.setErr(new PrintStream(be, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { bo.toString(), be.toString() };
    }

    @Test
    public void matchesTreeWithProfile(@TempDir File dir) throws Exception {
        // The tree mixes files that should match a construct with ones that should not:
        // "notes.log" uses "consume no", "other.tmp" and "skip.dat" are excluded by the "not"
        // clause, and "proj/data.bin" falls under the "proj" directory construct.
        File root = tree(new File(dir, "root"), "README.txt", "notes.log", "a/b/scan_001.tif", "a/b/scan_002.tiff",
                "a/s1.dcm", "a/s1.xml", "a/other.tmp", "proj/project.xml",
                "proj/data.bin", "sub/x.dat", "top.dat", "skip.dat");
        File profile = new File(dir, "test.fcp");
        Files.write(profile.toPath(), PROFILE.getBytes());

        String[] r = run(() -> TestFileMatching.main(new String[] { profile.getPath(), root.getPath() }));
        // Any output on stderr fails the test.
        assertEquals("", r[1]);
        // Lines are sorted before comparing, so the order in which the program prints them does
        // not matter.
        List<String> lines = Arrays.stream(r[0].split("\n")).sorted().collect(Collectors.toList());
        // The expected list has one line per consumed item. For example, the "series" group
        // appears once as "a/s1", without an extension, and the "proj" directory appears as one
        // archive.
        assertEquals(Arrays.asList(
                "Consume: README.txt [construct: readme, logical: text/readme, encapsulation: null]",
                "Consume: a/b/scan_001.tif [construct: images, logical: null, encapsulation: null, metadata: [scan]]",
                "Consume: a/b/scan_002.tiff [construct: images, logical: null, encapsulation: null, metadata: [scan]]",
                "Consume: a/s1 [construct: series, logical: null, encapsulation: application/arc-archive]",
                "Consume: proj [construct: project, logical: null, encapsulation: application/arc-archive]",
                "Consume: sub/x.dat [construct: subfiles, logical: sub/file, encapsulation: null]",
                "Consume: top.dat [construct: data, logical: null, encapsulation: application/octet-stream]"), lines);
    }

    @Test
    public void syntaxErrorGivesLine(@TempDir File dir) throws Exception {
        File profile = new File(dir, "bad.fcp");
        // The bad keyword "maybe" sits on the third line, after the 28 characters of the first two
        // lines (including newlines) and 23 characters on its own line.
        Files.write(profile.toPath(), "profile p {\n  construct c {\n    match file consume maybe\n  }\n}\n".getBytes());
        String[] r = run(() -> TestFileMatching.main(new String[] { profile.getPath(), dir.getPath() }));
        assertTrue(r[1].contains("Error at [line: 3, column: 51]"), r[1]);
        assertTrue(r[1].contains("Unexpected \"maybe\""), r[1]);
    }

    @Test
    public void otherProgramsRun() {
        // This program needs no input files, and its output is checked for two values it prints.
        String[] r = run(() -> TestMatchingDeconstructor.main(new String[0]));
        assertTrue(r[0].contains("<scale>01</scale>"), r[0]);
        assertTrue(r[0].contains("<region>1234-ABCD</region>"), r[0]);
        // The remaining programs read fixed paths; without them they report the missing input.
        r = run(() -> TestFileMatchProcessing.main(new String[0]));
        assertTrue(r[1].contains("Profile not found"), r[1]);
        r = run(() -> TestGenerateCIBFolders.main(new String[0]));
        assertTrue(r[1].startsWith("Error: "), r[1]);
        r = run(() -> TestGenerateDigoFolder.main(new String[0]));
        assertTrue(r[1].contains("FileNotFoundException"), r[1]);
        r = run(() -> TestEditableDirectoryIterator.main(new String[0]));
        assertTrue(r[1].contains("IOException"), r[1]);
    }
}
