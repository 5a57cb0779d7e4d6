// Stand-in for the remote data server, which can't be had here: listens on 127.0.0.1 (TCP/IP, HTTP, HTTPS) and answers the client's requests.
package stubs.server;

import arc.message.OutMessage;
import arc.message.Packet;
import arc.message.PacketizedInMessage;
import arc.network.ExEOS;
import arc.network.Network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. Each accepted connection is served by its own thread; sessions, assets,
 * events and tasks are shared by all connections.
 *
 * Start it with:
 * 
 * <pre>
 * java -cp CLASSES stubs.server.StandInServer TCP-PORT HTTP-PORT HTTPS-PORT DATA-FOLDER [SETTINGS-FILE]
 * </pre>
 * 
 * A port of 0 picks a free port, -1 leaves that transport off. Without a settings file,
 * stubs/server-settings.xml is read.
 */
public class StandInServer {

    public static final String LOOPBACK = "127.0.0.1";

    private final Services _services;
    private final List<ServerSocket> _listeners = Collections.synchronizedList(new ArrayList<ServerSocket>());
    private final Set<Socket> _sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private int _tcpPort = -1;
    private int _httpPort = -1;
    private int _httpsPort = -1;
    private volatile boolean _stopped;

    public StandInServer(File settings, File dataFolder) throws Throwable {
        _services = new Services(new Settings(settings), new AssetStore(dataFolder));
    }

    /**
     * Opens the listeners. A port of 0 takes a free port, a negative port leaves the transport
     * off. The key for HTTPS is made with keytool in a temporary folder.
     */
    public void start(int tcpPort, int httpPort, int httpsPort) throws Throwable {
        InetAddress addr = InetAddress.getByName(LOOPBACK);
        if (tcpPort >= 0) {
            _tcpPort = listen(new ServerSocket(tcpPort, 50, addr), false);
        }
        if (httpPort >= 0) {
            _httpPort = listen(new ServerSocket(httpPort, 50, addr), true);
        }
        if (httpsPort >= 0) {
            _httpsPort = listen(tlsContext().getServerSocketFactory().createServerSocket(httpsPort, 50, addr), true);
        }
        if (_tcpPort >= 0 || _httpPort >= 0) {
            _services.setNode(LOOPBACK, _tcpPort >= 0 ? _tcpPort : _httpPort, _tcpPort < 0);
        }
    }

    public int tcpPort() {
        return _tcpPort;
    }

    public int httpPort() {
        return _httpPort;
    }

    public int httpsPort() {
        return _httpsPort;
    }

    public void stop() {
        _stopped = true;
        synchronized (_listeners) {
            for (ServerSocket ss : _listeners) {
                closeQuietly(ss);
            }
        }
        synchronized (_sockets) {
            for (Socket s : _sockets) {
                closeQuietly(s);
            }
        }
        _services.stop();
    }

    private int listen(final ServerSocket ss, final boolean http) {
        _listeners.add(ss);
        Thread t = new Thread(() -> {
            while (!_stopped) {
                try {
                    final Socket s = ss.accept();
                    _sockets.add(s);
                    Thread ct = new Thread(() -> serve(s, http), "stand-in connection " + s.getPort());
                    ct.setDaemon(true);
                    ct.start();
                } catch (Throwable e) {
                    if (!_stopped) {
                        System.err.println("stand-in: accept failed: " + e);
                    }
                    return;
                }
            }
        }, "stand-in listener " + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    private void serve(Socket s, boolean http) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (!_stopped) {
                if (http) {
                    byte[] body = HttpFraming.readRequest(in);
                    if (body == null) {
                        return;
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    Network.send(reply, handle(new ByteArrayInputStream(body), in, out));
                    HttpFraming.writeResponse(out, reply.toByteArray());
                } else {
                    if (!hasMore(in)) {
                        return;
                    }
                    Network.send(out, handle(in, in, out));
                }
                out.flush();
            }
        } catch (ExEOS e) {
            // The client closed the connection.
        } catch (Throwable e) {
            if (!_stopped && !(e instanceof IOException)) {
                System.err.println("stand-in: connection failed: " + e);
            }
        } finally {
            _sockets.remove(s);
            closeQuietly(s);
        }
    }

    /**
     * True when another message starts on the stream, false at a clean end of stream.
     */
    private static boolean hasMore(InputStream in) throws IOException {
        in.mark(1);
        int b = in.read();
        if (b == -1) {
            return false;
        }
        in.reset();
        return true;
    }

    /**
     * Reads one whole request message and answers it. The connection's streams are handed on for
     * a protocol that runs before the reply.
     */
    private OutMessage handle(InputStream in, InputStream rawIn, OutputStream rawOut) throws Throwable {
        PacketizedInMessage msg = new PacketizedInMessage(in);
        String request = null;
        List<Call.Input> inputs = new ArrayList<Call.Input>();
        while (msg.hasNext()) {
            Packet p = msg.next();
            byte[] data = p.stream() == null ? new byte[0] : p.stream().readAllBytes();
            if (request == null) {
                request = new String(data, StandardCharsets.UTF_8);
            } else {
                inputs.add(new Call.Input(p.type(), data));
            }
        }
        Call call = _services.execute(request, inputs, rawIn, rawOut);
        OutMessage reply = new OutMessage();
        byte[] xml = call.replyDocument().getBytes(StandardCharsets.UTF_8);
        reply.add(packet("text/xml", xml));
        for (Call.Output o : call.outputs()) {
            reply.add(packet(o.type, o.data));
        }
        return reply;
    }

    private static Packet packet(String type, byte[] data) throws Throwable {
        return new Packet(Packet.TYPE_MIME, type, new arc.streams.SizedInputStream(new ByteArrayInputStream(data),
                data.length), data.length, Packet.MODE_UNCOMPRESSED);
    }

    /**
     * A self-signed key made by keytool in a temporary folder, which is removed again.
     */
    private static SSLContext tlsContext() throws Throwable {
        File dir = Files.createTempDirectory("stand-in-key").toFile();
        File ks = new File(dir, "server.p12");
        byte[] rnd = new byte[12];
        new SecureRandom().nextBytes(rnd);
        char[] pw = java.util.HexFormat.of().formatHex(rnd).toCharArray();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize",
                    "2048", "-validity", "2", "-dname", "CN=" + LOOPBACK, "-ext", "SAN=ip:" + LOOPBACK, "-storetype",
                    "PKCS12", "-keystore", ks.getPath(), "-storepass", new String(pw), "-keypass", new String(pw))
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + log);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream fin = new FileInputStream(ks)) {
                store.load(fin, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            ks.delete();
            dir.delete();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (Throwable e) {
            // Already closed.
        }
    }

    public static void main(String[] args) throws Throwable {
        if (args.length < 4 || args.length > 5) {
            System.err.println(
                    "Usage: stubs.server.StandInServer <tcp-port> <http-port> <https-port> <data-folder> [settings-file]");
            System.exit(1);
        }
        File settings = new File(args.length == 5 ? args[4] : "stubs/server-settings.xml");
        StandInServer server = new StandInServer(settings, new File(args[3]));
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("stand-in server on " + LOOPBACK + ": tcp/ip " + server.tcpPort() + ", http "
                + server.httpPort() + ", https " + server.httpsPort() + ", data " + args[3]);
        Thread.currentThread().join();
    }

}
