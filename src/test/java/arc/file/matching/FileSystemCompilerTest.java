/*
 * Tests FileSystemCompiler walking a directory tree against a file-matching Profile. It checks
 * that one and four concurrent tasks give the same results, and that extract and move options
 * unpack archives and relocate files. It also checks that a consumer's exception reaches the
 * caller and that a TAR archive format with a level gives gzip output. Trees are built by
 * TestFileMatchingTest.tree, and several tests reuse its shared PROFILE.
 */
package arc.file.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arc.file.matching.consumer.DisplayConsumer;
import arc.file.matching.consumer.NullConsumer;
import arc.file.matching.constructs.MatchAnyConstruct;
import arc.file.matching.test.TestFileMatchingTest;

public class FileSystemCompilerTest {

    /**
     * Runs the full sequence in order: process, then waitUntilAllConsumed, then moveFiles. The
     * printed lines are sorted so that the order in which concurrent tasks finish does not matter.
     */
    private static String[] process(File root, Profile p, int nbConcurrent, NullConsumer nc) throws Throwable {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        FileSystemCompiler fsc = new FileSystemCompiler(root, p, nbConcurrent);
        fsc.setMinQuiescentTime(0);
        fsc.process(new DisplayConsumer(new PrintStream(bo, true), nc));
        fsc.waitUntilAllConsumed();
        fsc.moveFiles();
        String[] lines = bo.toString().split("\n");
        Arrays.sort(lines);
        return lines;
    }

    @Test
    public void concurrentProcessingMatchesTheSame(@TempDir File dir) throws Throwable {
        // Eleven files give nine consume lines, so some files are grouped. For example, a/s1.dcm
        // and a/s1.xml are consumed together as the series a/s1.
        File root = TestFileMatchingTest.tree(dir, "README.txt", "notes.log", "a/b/scan_001.tif", "a/s1.dcm",
                "a/s1.xml", "proj/project.xml", "sub/x.dat", "top.dat", "t1.dat", "t2.dat", "t3.dat");
        Profile p = Profile.compile(TestFileMatchingTest.PROFILE);
        NullConsumer one = new NullConsumer();
        NullConsumer four = new NullConsumer();
        String[] serial = process(root, p, 1, one);
        assertEquals(9, serial.length);
        assertTrue(Arrays.asList(serial).contains("Consume: a/s1 [construct: series, logical: null, encapsulation: application/arc-archive]"));
        // Four concurrent tasks must print exactly the same sorted lines as the serial run.
        assertEquals(Arrays.asList(serial), Arrays.asList(process(root, p, 4, four)));
        // The serial run's NullConsumer counts one consume call per printed line, 9 in all.
        assertEquals(9, one.total());
    }

    @Test
    public void extractAndMove(@TempDir File dir) throws Throwable {
        File root = new File(dir, "root");
        new File(root, "in").mkdirs();
        // Builds in/pack.zip with a single entry, inner/one.txt.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(root, "in/pack.zip")))) {
            zos.putNextEntry(new ZipEntry("inner/one.txt"));
            zos.write("one".getBytes());
            zos.closeEntry();
        }
        TestFileMatchingTest.tree(root, "in/old.log");
        File done = new File(dir, "done");
        Profile p = Profile.compile("profile p {\n"
                + " construct unpack { match extension \"zip\" extract include top directory consume no }\n"
                + " construct logs { match extension \"log\" consume no move to \"" + done.getPath().replace('\\', '/') + "\" remove empty directories }\n"
                + " construct texts { match extension \"txt\" consume }\n"
                + "}");
        String[] lines = process(root, p, 1, null);
        // "include top directory" unpacks into a folder named after the archive, in/pack, which
        // holds the inner path.
        assertTrue(new File(root, "in/pack/inner/one.txt").isFile());
        // Only the extracted text is consumed, because unpack and logs both say "consume no".
        assertEquals("Consume: in/pack/inner/one.txt [construct: texts, logical: null, encapsulation: null]", lines[0]);
        // moveFiles moves the log under done, keeping its relative path in/old.log, and removes
        // the original.
        assertTrue(new File(done, "in/old.log").isFile());
        assertFalse(new File(root, "in/old.log").exists());
    }

    @Test
    public void notConsumedWithoutProgressHandler(@TempDir File dir) throws Throwable {
        TestFileMatchingTest.tree(dir, "a.log");
        Construct c = new MatchAnyConstruct("skip");
        c.setConsume(false);
        NullConsumer nc = new NullConsumer();
        // A compiler rooted at a single file, with a construct that does not consume, makes no
        // consume calls.
        new FileSystemCompiler(new File(dir, "a.log"), new Profile("p", null, c), 1).process(nc);
        assertEquals(0, nc.total());
    }

    @Test
    public void fileListWithoutAttributesIsSentFileByFile(@TempDir File dir) throws Throwable {
        File root = TestFileMatchingTest.tree(dir, "a.txt", "b.txt");
        new File(root, "e").mkdirs();
        Construct c = new MatchAnyConstruct("each");
        c.setConsume(true);
        NullConsumer nc = new NullConsumer();
        FileSystemCompiler fsc = new FileSystemCompiler(root, new Profile("p", null, c), 1);
        fsc.setMinQuiescentTime(0);
        // With null attributes, each of the three entries, including the empty folder e, reaches
        // the consumer in its own call.
        fsc.consume(c, List.of(new File(root, "a.txt"), new File(root, "b.txt"), new File(root, "e")), nc, null, true, true);
        assertEquals(3, nc.total());
    }

    @Test
    public void consumerErrorReachesCallerWithoutProgressHandler(@TempDir File dir) throws Throwable {
        FileSystemCompiler fsc = new FileSystemCompiler(TestFileMatchingTest.tree(dir, "a.txt"), Profile.DEFAULT, 1);
        // The consumer throws on its first file, and process must rethrow the same exception type
        // to the caller.
        assertThrows(IllegalStateException.class, () -> fsc.process(new NullConsumer() {
            public boolean consume(Construct c, String path, Attributes attrs, ConsumerInput in) {
                throw new IllegalStateException();
            }
        }));
    }

    @Test
    public void concurrentTasksFinishWithoutProgressHandler(@TempDir File dir) throws Throwable {
        NullConsumer nc = new NullConsumer() {
            // The sleep keeps each call in progress, and synchronized runs the calls one at a
            // time. After process returns with four tasks, all three files must already be
            // counted.
            public synchronized boolean consume(Construct c, String path, Attributes attrs, ConsumerInput in) throws Throwable {
                Thread.sleep(20);
                return super.consume(c, path, attrs, in);
            }
        };
        new FileSystemCompiler(TestFileMatchingTest.tree(dir, "a", "b", "c"), Profile.DEFAULT, 4).process(nc);
        assertEquals(3, nc.total());
    }

    @Test
    public void compressedTarIsGzipped(@TempDir File dir) throws Throwable {
        File root = TestFileMatchingTest.tree(dir, "d/a.txt");
        Construct c = new MatchAnyConstruct("tar");
        c.setConsume(true);
        c.setArchiveFormat(ArchiveFormat.TAR);
        c.setArchiveLevel(6);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        String[] mime = new String[1];
        // The compiler is rooted at folder d, and the consumer receives one archive stream
        // together with its encapsulation type.
        FileSystemCompiler fsc = new FileSystemCompiler(new File(root, "d"), new Profile("p", null, c), 1);
        fsc.process(new Consumer() {
            public boolean consume(Construct cc, String path, Attributes attrs, ConsumerInput in) throws Throwable {
                mime[0] = attrs.encapsulationMimeType();
                // copyTo writes the archive bytes into bo, and its result is returned as the
                // consume result.
                return in.copyTo(bo, null);
            }

            public void terminate() {
            }
        });
        // A TAR format with a compression level is reported as application/x-gtar.
        assertEquals("application/x-gtar", mime[0]);
        byte[] b = bo.toByteArray();
        // The output starts with the gzip magic bytes 0x1f 0x8b.
        assertEquals(0x1f, b[0] & 0xff);
        assertEquals(0x8b, b[1] & 0xff);
    }
}
