/*
 * Sends data through Transmit.transmit to the receive sessions of a StandInServer started in
 * @BeforeAll. Each test then checks what arrived through a separate connection logged on as alice.
 * destination() builds the session destination with the test's choice of password, destination
 * path and checksum flag. tree() presents a local folder to the transmitter as collections and
 * objects. Each test writes under its own path, so the shared server's contents do not collide.
 */
package arc.mf.client.transmit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.ConnectionDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.auth.RemoteServerDomainUserPasswordAuthentication;
import arc.mf.client.transmit.active.TransmitSession;
import arc.mf.client.transmit.source.InputStreamDataSource;
import arc.mf.client.transmit.source.NullTransmitSource;
import arc.xml.XmlDoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * Transmit to the receive sessions of the stand-in server.
 */
class TransmitTest {

    private static final int MIB = 1024 * 1024;

    @TempDir
    static Path _dir;

    private static StandInServer _server;
    /**
     * Used only to query what arrived; each transmit opens its own connections from the
     * ConnectionDetails built in destination().
     */
    private static ServerClient.Connection _cxn;

    @BeforeAll
    static void start() throws Throwable {
        File data = _dir.resolve("data").toFile();
        data.mkdirs();
        File settings = _dir.resolve("settings.xml").toFile();
        Files.writeString(settings.toPath(),
                "<settings><domain name=\"test\"><user name=\"alice\" password=\"alice-pw\"/></domain></settings>");
        _server = new StandInServer(settings, data);
        _server.start(0, -1, -1);
        // Logs on at once, so every test can query the server directly.
        _cxn = new RemoteServer("127.0.0.1", _server.tcpPort(), false, false).open();
        _cxn.connect("test", "alice", "alice-pw");
    }

    @AfterAll
    static void stop() throws Throwable {
        _cxn.close();
        _server.stop();
    }

    /**
     * The password is a parameter so one test can use a wrong one. A null checkSum leaves the
     * choice to the TransmitOptions, as the tree test checks.
     */
    private static TransmitSessionDestination destination(String password, String dst, Boolean checkSum) {
        ConnectionDetails cd = new ConnectionSpec().setHostName("127.0.0.1").setPort(_server.tcpPort())
                .setUseHttp(false).setEncrypt(false).build();
        return new TransmitSessionDestination("stand-in", cd,
                new RemoteServerDomainUserPasswordAuthentication("test", "alice", password), 2, dst, null, checkSum);
    }

    /**
     * The directories of the tree as collections and its files as objects, by relative path.
     */
    private static TransmitSource tree(File root) {
        return new TransmitSource() {
            @Override
            public TransmitSourceStatistics statistics() {
                // Returns no statistics; the test that transmits a tree turns source statistics
                // off.
                return null;
            }

            @Override
            public void transmit(Transmitter t) throws Throwable {
                walk(t, root, "");
            }

            // Appends "/" to each directory name, so paths come out relative to the root, such as
            // docs/a.txt. Each collection is sent before its contents, in the order listFiles
            // returns.
            private void walk(Transmitter t, File dir, String path) throws Throwable {
                for (File f : dir.listFiles()) {
                    final String p = path + f.getName();
                    if (f.isDirectory()) {
                        t.transmitCollection(p, null);
                        walk(t, f, p + "/");
                    } else {
                        // p is fixed per file so the anonymous object captures it; each open()
                        // starts a new stream over the whole file.
                        t.transmitObject(new TransmitObject() {
                            @Override
                            public String path() {
                                return p;
                            }

                            @Override
                            public ObjectAttributes attributes() {
                                return null;
                            }

                            @Override
                            public long length() {
                                return f.length();
                            }

                            @Override
                            public TransmitDataSource open() throws Throwable {
                                return new InputStreamDataSource(new FileInputStream(f), f.length());
                            }
                        });
                    }
                }
            }
        };
    }

    private static byte[] content(String path) throws Throwable {
        // One output collecting the content into memory; setNbOutputs(1) matches the single stream
        // added.
        ServerClient.StreamsOutput out = new ServerClient.StreamsOutput();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        out.add(bo);
        out.setNbOutputs(1);
        // The id is given as path=..., so the asset is looked up by its server path.
        _cxn.execute("asset.content.get", "<id>path=" + path + "</id>", null, out);
        return bo.toByteArray();
    }

    @Test
    void nullObjectsArriveWhole() throws Throwable {
        // Ten generated objects of 3 MiB each, so 30 MiB in total is expected.
        TransmitSessionSynopsis ss = Transmit.transmit(new NullTransmitSource(10, 3 * MIB),
                destination("alice-pw", "/null", null), null, null);
        assertEquals(10, ss.objectsTransmitted());
        assertEquals(10, ss.numberTransmitted());
        assertEquals(30L * MIB, ss.totalObjectSizeTransmitted());
        assertEquals(0, ss.failures());
        XmlDoc.Element re = _cxn.execute("asset.query", "<where>namespace='/null'</where><action>get-meta</action>");
        assertEquals(10, re.elements("asset").size());
        // The TreeSet removes duplicate sizes, so all ten objects having the same size leaves
        // exactly one value.
        assertEquals(List.of(String.valueOf(3 * MIB)), new ArrayList<String>(
                new java.util.TreeSet<String>(re.values("asset/content/size"))));
    }

    @Test
    void aTreeArrivesAsCollectionsAndObjects() throws Throwable {
        File root = _dir.resolve("tree").toFile();
        new File(root, "docs").mkdirs();
        new File(root, "empty").mkdirs();
        Files.writeString(new File(root, "docs/a.txt").toPath(), "alpha");
        // A fixed seed keeps the random content the same on every run; the file is a little over 1
        // MiB.
        byte[] big = new byte[MIB + 12345];
        new Random(7).nextBytes(big);
        Files.write(new File(root, "docs/big.bin").toPath(), big);

        // Checksums are left to the options when the destination does not set them.
        TransmitOptions ops = new TransmitOptions();
        // Turned off here while the destination's checkSum is null, so the session should take
        // false from these options.
        ops.setGenerateCheckSums(false);
        ops.setGenerateSourceStatistics(false);
        List<Boolean> checkSums = new ArrayList<Boolean>();
        TransmitSessionSynopsis ss = Transmit.transmit(tree(root), destination("alice-pw", "/tree", null), ops,
                new TransmitSessionListener() {
                    @Override
                    public void begin(TransmitSession ts) {
                        // Records the checksum setting of the first destination once the session
                        // has started.
                        checkSums.add(ts.statistics().destinations().get(0).checkSum());
                    }

                    @Override
                    public void end(TransmitSession ts) {
                    }
                });
        assertEquals(List.of(false), checkSums);
        // Two collections, docs and empty, and two objects, a.txt and big.bin; the total is
        // big.length plus the 5 bytes of "alpha".
        assertEquals(2, ss.collectionsTransmitted());
        assertEquals(2, ss.objectsTransmitted());
        assertEquals(big.length + 5, ss.totalObjectSizeTransmitted());
        assertArrayEquals(big, content("/tree/docs/big.bin"));
        assertEquals("alpha", new String(content("/tree/docs/a.txt")));
        // The empty directory still arrives as a namespace.
        assertTrue(_cxn.execute("asset.namespace.exists", "<namespace>/tree/empty</namespace>").booleanValue("exists"));
    }

    @Test
    void aQueuedObjectThatFailsFailsTheTransmit() throws Throwable {
        TransmitOptions ops = new TransmitOptions();
        // With two processing threads the object is queued, so its failure comes while the
        // transmit waits for the queue to drain.
        ops.setNumberOfObjectProcessingThreads(2);
        ops.setGenerateSourceStatistics(false);
        TransmitSource source = new TransmitSource() {
            @Override
            public TransmitSourceStatistics statistics() {
                return null;
            }

            @Override
            public void transmit(Transmitter t) throws Throwable {
                t.transmitObject(new TransmitObject() {
                    @Override
                    public String path() {
                        return "unreadable.txt";
                    }

                    @Override
                    public ObjectAttributes attributes() {
                        return null;
                    }

                    @Override
                    public long length() {
                        return 5;
                    }

                    @Override
                    public TransmitDataSource open() throws Throwable {
                        // Fails while the transmit waits for the queue to drain.
                        Thread.sleep(500);
                        throw new IOException("unreadable");
                    }
                });
            }
        };
        // The IOException thrown by open() comes back out of Transmit.transmit, even though it
        // failed on another thread.
        assertThrows(IOException.class, () -> Transmit.transmit(source, destination("alice-pw", "/failed", null), ops,
                null));
    }

    @Test
    void aWrongPasswordFailsBeforeAnythingIsSent() throws Throwable {
        // The destination sets checkSum to true but the password is wrong. The transmit throws,
        // and the namespace check below shows nothing was created.
        assertThrows(Throwable.class, () -> Transmit.transmit(new NullTransmitSource(1, 10),
                destination("wrong", "/refused", true), null, null));
        assertFalse(_cxn.execute("asset.namespace.exists", "<namespace>/refused</namespace>").booleanValue("exists"));
    }
}
