/*
 * Sends content to a StandIn server through asset.create and gets it back through asset.get with
 * each output kind: a file, memory, and zip extraction into a directory. The assets created here
 * are later found by id, by path and by query, so the steps depend on running in order. Only the
 * first create makes the /up namespace.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class DataTransferTest {

    /** Job 4: content goes up from a file and a string and comes back the same through each output. */
    @Test
    void uploadAndDownload() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            ServerClient.Connection cxn = si.logon();
            File in = new File(si.dir, "in.bin");
            // Seed 7 makes the 70000 bytes the same on every run.
            byte[] bytes = new byte[70000];
            new java.util.Random(7).nextBytes(bytes);
            Files.write(in.toPath(), bytes);
            // create="true" makes /up on this first call, and the later creates rely on it already
            // existing.
            long fid = cxn.execute("asset.create", "<namespace create=\"true\">/up</namespace><name>f</name>",
                    new ServerClient.FileInput(in), null).longValue("id");
            long sid = cxn.execute("asset.create", "<namespace>/up</namespace><name>s</name>",
                    new ServerClient.StringInput("text/plain", "some text"), null).longValue("id");

            File out = new File(si.dir, "out.bin");
            cxn.execute("asset.get", "<id>" + fid + "</id>", null, new ServerClient.FileOutput(out));
            assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));

            ServerClient.InMemoryOutput mo = new ServerClient.InMemoryOutput();
            // The id may also be given as path=..., and the in-memory output receives the stored
            // string content.
            assertEquals("/up/s", cxn.execute("asset.get", "<id>path=/up/s</id>", null, mo).value("asset/path"));
            assertEquals("some text", new String(mo.data(), "UTF-8"));
            assertEquals(sid, cxn.execute("asset.query", "<where>namespace='/up' and name='s'</where>").longValue("id"));

            // Builds an in-memory zip with one entry under a subdirectory, which is uploaded as
            // application/zip.
            ByteArrayOutputStream zb = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zb)) {
                z.putNextEntry(new ZipEntry("d/x.txt"));
                z.write("zipped".getBytes("UTF-8"));
                z.closeEntry();
            }
            File zip = new File(si.dir, "a.zip");
            Files.write(zip.toPath(), zb.toByteArray());
            long zid = cxn.execute("asset.create", "<namespace>/up</namespace><name>z</name>",
                    new ServerClient.FileInput(zip, "application/zip"), null).longValue("id");
            File dir = new File(si.dir, "unzipped");
            dir.mkdirs();
            cxn.execute("asset.get", "<id>" + zid + "</id>", null, new ServerClient.DecompressFileOutput(dir, true, false));
            // The entry's d/ folder is rebuilt under the target directory.
            assertEquals("zipped", Files.readString(new File(dir, "d/x.txt").toPath()));

            // An unknown id fails with ExServer, whose message names that id.
            ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class,
                    () -> cxn.execute("asset.get", "<id>999</id>"));
            assertTrue(e.getMessage().contains("999"));
            cxn.close();
        } finally {
            si.stop();
        }
    }

}
