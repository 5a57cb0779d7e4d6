/*
 * Exercises logon, service calls and error reporting against one StandIn shared by every test in
 * the class, started once before them and stopped once after. Each test opens and closes its own
 * connections on it. cataloguePreconditions changes a static ServerClient flag and restores it in
 * finally, so the other tests run with it off.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;

class RemoteServerTest {

    static StandIn si;

    @BeforeAll
    static void start() throws Throwable {
        si = new StandIn(true);
    }

    @AfterAll
    static void stop() {
        si.stop();
    }

    /** Job 1: the three transports, password and token logons, a service, logoff. */
    @Test
    void connectOverEachTransport() throws Throwable {
        // TCP, HTTP and HTTPS reach the same server, so each pass runs the same checks.
        RemoteServer[] servers = { si.tcp(), RemoteServer.createHttp("127.0.0.1", si.server.httpPort()),
                RemoteServer.createHttps("127.0.0.1", si.server.httpsPort()) };
        for (RemoteServer rs : servers) {
            ServerClient.Connection cxn = rs.open();
            // A refused password leaves the connection open for a second attempt.
            assertThrows(ServerClient.ExAuthenticationFailure.class, () -> cxn.connect("system", "manager", "bad"));
            assertNotNull(cxn.connect("system", "manager", "pw1"));
            XmlDoc.Element r = cxn.execute("asset.namespace.list", "<namespace>/</namespace>");
            assertEquals("/", r.value("namespace/@path"));
            cxn.logoff();
            // After logoff the connection stays open, but calls fail until another logon, here
            // with a token.
            assertThrows(ServerClient.ExNotConnected.class, () -> cxn.execute("server.ping"));
            cxn.connectWithToken("tok-1");
            assertEquals("0", cxn.execute("server.ping").value("size/@bytes"));
            cxn.close();
        }
    }

    /** Job 2: a connection from a settings object. */
    @Test
    void connectFromConfiguration() throws Throwable {
        Configuration cfg = new Configuration().setServer(Configuration.Transport.HTTP, "127.0.0.1",
                si.server.httpPort()).setUser("system", "other", "pw2");
        ServerClient.Connection cxn = RemoteServer.connect(cfg, false);
        // The user id joins domain and user with a colon.
        assertEquals("system:other", cxn.userId());
        cxn.close();
        // A Configuration with no server set cannot connect.
        assertThrows(Exception.class, () -> RemoteServer.connect(new Configuration()));
    }

    /** Without a timeout from the server the session is kept alive every ten minutes, not days. */
    @Test
    void defaultSessionTimeoutIsTenMinutes() throws Throwable {
        ServerClient.Connection cxn = si.logon();
        // 600000 ms is 10 minutes.
        assertEquals(600000, cxn.timeout());
        cxn.close();
    }

    @Test
    void serverErrors() throws Throwable {
        ServerClient.Connection cxn = si.logon();
        ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class, () -> cxn.execute("no.such.service"));
        assertTrue(e.getMessage().contains("no.such.service"));
        // Pointing the connection at an unknown session makes the next call fail with
        // ExSessionInvalid.
        cxn.reconnect("not-a-session");
        assertThrows(ServerClient.ExSessionInvalid.class, () -> cxn.execute("server.ping"));
        cxn.close();
    }

    /** Job 8: with the catalogue loaded, a call with too many inputs is refused before sending. */
    @Test
    void cataloguePreconditions() throws Throwable {
        ServerClient.setCheckPreconditions(true);
        try {
            ServerClient.Connection cxn = si.logon();
            ServerClient.Input a = new ServerClient.StringInput("data", "a");
            ServerClient.Input b = new ServerClient.StringInput("data", "b");
            assertThrows(ServerClient.ExInputMismatch.class,
                    () -> cxn.executeMultiInput("server.ping", null, java.util.List.of(a, b), null));
            // While checks are on, an unknown service is reported as ExServiceNotFound rather than
            // the ExServer seen in serverErrors.
            assertThrows(ServerClient.ExServiceNotFound.class, () -> cxn.execute("no.such.service"));
            // A single one-byte input passes the check, and the reply reports size 1.
            assertEquals("1", cxn.execute("server.ping", null, new ServerClient.StringInput("data", "c"), null)
                    .value("size/@bytes"));
            cxn.close();
        } finally {
            ServerClient.setCheckPreconditions(false);
        }
    }

}
