/*
 * Tests the GUI Session against a StandInServer run in-process, working its login and
 * password-change dialogs through their Swing components. Session.connect() blocks while its modal
 * dialog is open, so it runs on a single-thread executor. Meanwhile the test thread polls for the
 * dialog, then sets fields and clicks buttons on the event thread through invokeAndWait. All tests
 * share one server, the Session's static connection and the arcitecta.config property, which
 * points at a temporary config folder whose properties.xml turns logging on. Each test disconnects
 * afterwards, so the next one starts unconnected.
 */
package arc.mf.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.AuthenticationDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.ServerClient;
import arc.mf.client.TransportType;
import arc.xml.XmlDoc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.StandInServer;

/**
 * The session's jobs against the stand-in server, the dialogs driven through their Swing
 * components (needs a display: Xvfb in CI).
 */
@Timeout(60)
class SessionTest {

    @TempDir
    static Path _dir;

    /**
     * One server for every test in the class; it only listens on TCP, and the idle-timeout test
     * starts its own.
     */
    private static StandInServer _server;

    /**
     * A single thread, so a background connect queues behind any earlier one still waiting in a
     * dialog.
     */
    private static final ExecutorService _exec = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void start() throws Throwable {
        // Passing -1 leaves the session element out of the settings, so this server applies no
        // idle timeout of its own.
        _server = standIn(_dir.resolve("server"), -1);
        // Session.connect() puts LocalProperties under arcitecta.config; logging is on there.
        File config = _dir.resolve("config").toFile();
        config.mkdirs();
        // Logging is written as enabled here; fill() checks that the dialog's logging box reflects
        // it, and the first test checks it survives the save.
        Files.writeString(new File(config, "properties.xml").toPath(), "<properties><logging><directory>"
                + _dir.resolve("logs") + "</directory><enabled>true</enabled></logging></properties>");
        // Set before any test calls Session.connect(), which reads LocalProperties from this
        // folder.
        System.setProperty("arcitecta.config", config.getPath());
    }

    @AfterAll
    static void stop() {
        // Cleared so that later test classes in the same JVM do not pick up this temporary config.
        System.clearProperty("arcitecta.config");
        _server.stop();
        // shutdownNow interrupts a connect that is still blocked in an open dialog.
        _exec.shutdownNow();
    }

    @AfterEach
    void disconnect() throws Throwable {
        // Session keeps its connection in static state, so without this a test that fails while
        // connected would leave the next test already logged on.
        Session.disconnect();
    }

    /**
     * Writes a settings file with domain test, user alice and user carol, whose password is marked
     * expired. A sessionTimeout of 3 adds <session timeout="3"/>; zero or below adds nothing. Port
     * 0 takes a free port, and the other two are -1, as StandIn passes when https is off.
     */
    static StandInServer standIn(Path dir, int sessionTimeout) throws Throwable {
        File data = dir.resolve("data").toFile();
        data.mkdirs();
        File settings = dir.resolve("settings.xml").toFile();
        Files.writeString(settings.toPath(), "<settings>" + (sessionTimeout > 0 ? "<session timeout=\"" + sessionTimeout + "\"/>" : "")
                + "<domain name=\"test\"><user name=\"alice\" password=\"alice-pw\"/>"
                + "<user name=\"carol\" password=\"carol-pw\" expired=\"true\"/></domain></settings>");
        StandInServer s = new StandInServer(settings, data);
        s.start(0, -1, -1);
        return s;
    }

    @Test
    void connectThroughTheDialogRunsAServiceAndDisconnects() throws Throwable {
        // Must be started before fill(), which waits for the dialog this call opens.
        Future<Boolean> connect = connectInBackground();
        LoginDialog ld = fill(_server.tcpPort(), "alice", "alice-pw");
        click(ld, "ok");
        // get() blocks until the dialog closes; true means the logon succeeded, and the 20 second
        // bound keeps a stuck dialog from hanging the test.
        assertTrue(connect.get(20, TimeUnit.SECONDS));
        assertTrue(Session.connected());
        assertEquals("alice", Session.user());
        assertEquals("0", Session.execute(null, "server.ping", null).value("size/@bytes"));

        // The settings, but not the password, are kept in LocalProperties.
        String saved = Files.readString(_dir.resolve("config/properties.xml"));
        assertTrue(saved.contains("<user>alice</user>") && saved.contains("<port>" + _server.tcpPort() + "</port>"), saved);
        assertFalse(saved.contains("alice-pw"), saved);
        assertTrue(saved.contains("<enabled>true</enabled>"), saved);
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        LoginDialog[] next = new LoginDialog[1];
        // Built on the event thread; its fields are filled from the settings saved by the logon
        // above.
        edt(() -> next[0] = newDialog());
        assertEquals(_server.tcpPort() + "", find(next[0], JTextField.class, "port").getText());
        assertEquals(TransportType.TCPIP, find(next[0], JComboBox.class, "transport").getSelectedItem());

        // Disconnected here as well, so the test can check that connected() then reports false.
        Session.disconnect();
        assertFalse(Session.connected());
    }

    @Test
    void aWrongPasswordIsShownAndCancelLeavesTheSessionUnconnected() throws Throwable {
        Future<Boolean> connect = connectInBackground();
        LoginDialog ld = fill(_server.tcpPort(), "alice", "wrong");
        click(ld, "ok");
        // After a failed logon a LoginDialog is shown again with the failure text, so it is looked
        // up afresh.
        ld = showing(LoginDialog.class);
        assertEquals("Authentication failure", find(ld, JTextArea.class, "failure").getText());
        click(ld, "cancel");
        // Cancel closes the dialog, and Session.connect() then returns false rather than throwing.
        assertFalse(connect.get(20, TimeUnit.SECONDS));
        assertFalse(Session.connected());
    }

    @Test
    void anExpiredPasswordIsChangedAndTheLogonGoesOn() throws Throwable {
        Future<Boolean> connect = connectInBackground();
        click(fill(_server.tcpPort(), "carol", "carol-pw"), "ok");
        // The expired password makes the logon open a PasswordChangeDialog instead of finishing.
        PasswordChangeDialog pcd = showing(PasswordChangeDialog.class);
        // Picked by their depth-first position among the password fields; the test takes 0, 1 and
        // 2 as new, confirm and current.
        JPasswordField newPass = find(pcd, JPasswordField.class, null, 0);
        JPasswordField confirm = find(pcd, JPasswordField.class, null, 1);
        JPasswordField current = find(pcd, JPasswordField.class, null, 2);

        // Each edit of the new password is checked by the server.
        edt(() -> newPass.setText("short"));
        // The message is read as soon as invokeAndWait returns from the edit.
        assertEquals("The password must have at least 8 characters", find(pcd, JTextArea.class, null).getText());
        edt(() -> {
            newPass.setText("Carol-new-pw1");
            confirm.setText("Carol-new-pw1");
            current.setText("carol-pw");
        });
        // The current-password field is enabled once a new password and a matching confirmation
        // have been entered.
        assertTrue(current.isEnabled());
        // No button is named "Change", so click() falls back to finding it by its text.
        click(pcd, "Change");
        assertTrue(connect.get(20, TimeUnit.SECONDS));
        assertEquals("carol", Session.user());
        Session.disconnect();

        // The new password is the one now set.
        Session.connect(new ConnectionSpec().setHostName(StandInServer.LOOPBACK).setPort(_server.tcpPort())
                .setTransportType(TransportType.TCPIP).build(), null, new AuthenticationDetails(null, "test", "carol", "Carol-new-pw1"), false);
        assertTrue(Session.connected());
    }

    @Test
    void connectWithoutTheDialogKeepsAliveAndRunsBackgroundTasks() throws Throwable {
        // Sessions of this server end after 3 idle seconds; only the keep-alive's pings hold it.
        StandInServer server = standIn(_dir.resolve("idle"), 3);
        try {
            Session.connect(new ConnectionSpec().setHostName(StandInServer.LOOPBACK).setPort(server.tcpPort())
                    .setTransportType(TransportType.TCPIP).build(), null, new AuthenticationDetails(null, "test", "alice", "alice-pw"), true);
            // The argument is in seconds, so pings go out every second, well inside the server's 3
            // second idle limit.
            Session.keepAlive(1);
            // Six seconds is two idle periods; without the pings the session would have ended
            // before the ping below.
            Thread.sleep(6000);
            // A new Session object reaches the same static connection.
            assertNotNull(new Session().connection().execute("server.ping"));

            CountDownLatch ran = new CountDownLatch(1);
            // A non-modal task that pings once and counts down the latch; the latch shows it ran
            // on the session's connection.
            Session.executeBackgroundTask(new BackgroundTask() {

                public boolean modal() {
                    return false;
                }

                public long execute(ServerClient.Connection cxn, long wait) throws Throwable {
                    cxn.execute("server.ping");
                    ran.countDown();
                    return -1;
                }
            }, 1);
            assertTrue(ran.await(10, TimeUnit.SECONDS));
        } finally {
            // The next keep-alive ends the 1 second one.
            Session.keepAlive(86400);
        }
        // Once the session has idled out on the server, disconnecting asks for no new login.
        Thread.sleep(5000);
        // Run on another thread and failed after 10 seconds, so a disconnect that blocked, for
        // instance on a login prompt, cannot hang the test.
        assertTimeoutPreemptively(Duration.ofSeconds(10), Session::disconnect);
        server.stop();
    }

    @SuppressWarnings("deprecation")
    @Test
    void theDeprecatedConnectUsesNoProxyWhenNoneIsGiven() throws Throwable {
        // The proxy arguments are null and 0, and the assertion below checks that no proxy is then
        // set.
        Session.connect(StandInServer.LOOPBACK, Session.TRANSPORT_TCPIP, _server.tcpPort(), "test", "alice", "alice-pw", false, null, 0, null, null);
        assertTrue(Session.connected());
        assertNull(Session.remoteServer().proxy());
    }

    @Test
    void connectionFailuresAreMappedToTheUsersMessage() throws Throwable {
        // Binding to port 0 and closing the socket yields a loopback port with nothing listening
        // on it.
        int closed;
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName(StandInServer.LOOPBACK))) {
            closed = ss.getLocalPort();
        }
        Future<Boolean> connect = connectInBackground();
        click(fill(closed, "alice", "alice-pw"), "ok");
        LoginDialog ld = showing(LoginDialog.class);
        assertEquals("Cannot establish connection to server", find(ld, JTextArea.class, "failure").getText());
        click(ld, "cancel");
        assertFalse(connect.get(20, TimeUnit.SECONDS));

        // The mapper reads the server and proxy fields from this dialog, which stays valid after
        // being cancelled.
        ConnectionFailureMapper m = new ConnectionFailureMapper(ld);
        edt(() -> find(ld, JTextField.class, "server").setText("h.example"));
        // A bare UnknownHostException is reported against the server field's text, h.example.
        assertEquals("Server 'h.example' is unknown", m.mapThrowable(new java.net.UnknownHostException()).summary());
        // With the proxy box checked, a WrappedException around UnknownHostException is reported
        // against the proxy field's text.
        edt(() -> find(ld, AbstractButton.class, "useProxy").doClick());
        edt(() -> find(ld, JTextField.class, "proxyServer").setText("p.example"));
        assertEquals("Proxy server 'p.example' is unknown",
                m.mapThrowable(new arc.exception.WrappedException(new java.net.UnknownHostException())).summary());
        assertEquals("Authentication failure, password expired", m.mapThrowable(new ServerClient.ExAuthenticationPasswordExpired()).summary());
        // Unchecks the proxy box again, putting the dialog back as it was.
        edt(() -> find(ld, AbstractButton.class, "useProxy").doClick());
    }

    @Test
    void setEnabledReadsTheSettingsFirst() throws Throwable {
        // The file turns logging off, so the test can show that setEnabled(true) is applied after
        // the file is read, not overwritten by it.
        File props = _dir.resolve("logging.xml").toFile();
        Files.writeString(props.toPath(), "<properties><logging><directory>" + _dir + "</directory><enabled>false</enabled></logging></properties>");
        // Classes of their own, so that nothing has read the settings before.
        ClassLoader cl = new URLClassLoader(new URL[] { LoggingSettings.class.getProtectionDomain().getCodeSource().getLocation() },
                ClassLoader.getPlatformClassLoader());
        // Invoked by reflection because these are this loader's own copies of the classes, with
        // fresh static state; setLocation must come before LoggingSettings reads the settings.
        cl.loadClass(LocalProperties.class.getName()).getMethod("setLocation", File.class).invoke(null, props);
        Class<?> ls = cl.loadClass(LoggingSettings.class.getName());
        ls.getMethod("setEnabled", boolean.class).invoke(null, true);
        assertEquals(true, ls.getMethod("enabled").invoke(null));
        // setEnabled also wrote the new value back to the file.
        assertTrue(Files.readString(props.toPath()).contains("<enabled>true</enabled>"));
    }

    /**
     * Turns any Throwable into an AssertionError so the constructor can be called inside a
     * Runnable lambda.
     */
    private static LoginDialog newDialog() {
        try {
            return new LoginDialog(null, "Login", null, null);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    /**
     * Session.connect() on another thread, as the dialog it shows is modal.
     */
    private static Future<Boolean> connectInBackground() {
        // A Callable may only throw Exception, so a Throwable from connect is wrapped; get() then
        // throws it inside an ExecutionException.
        return _exec.submit(() -> {
            try {
                return Session.connect();
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });
    }

    /**
     * Waits for the login dialog and fills it in for the stand-in's domain.
     */
    private static LoginDialog fill(int port, String user, String password) throws Throwable {
        // Blocks until the dialog opened by connectInBackground() is showing, for up to 20
        // seconds.
        LoginDialog ld = showing(LoginDialog.class);
        edt(() -> {
            find(ld, JTextField.class, "server").setText(StandInServer.LOOPBACK);
            find(ld, JComboBox.class, "transport").setSelectedItem(TransportType.TCPIP);
            find(ld, JTextField.class, "port").setText(String.valueOf(port));
            find(ld, JTextField.class, "domain").setText("test");
            find(ld, JTextField.class, "user").setText(user);
            find(ld, JPasswordField.class, "password").setText(password);
        });
        // LoggingSettings has logging on from the first look.
        assertTrue(find(ld, AbstractButton.class, "logging").isSelected());
        return ld;
    }

    /**
     * Looks for a button whose component name matches first, then for one whose label text
     * matches.
     */
    private static void click(Container c, String nameOrText) throws Throwable {
        edt(() -> {
            AbstractButton b = find(c, AbstractButton.class, nameOrText);
            if (b == null) {
                b = findText(c, nameOrText);
            }
            b.doClick();
        });
    }

    /**
     * Polls every open window each 50 ms for up to 20 seconds.
     */
    private static <T extends Window> T showing(Class<T> type) throws Throwable {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    // An empty invokeAndWait lets events already queued on the event thread run
                    // first, such as the dialog's own setup, before the caller touches it.
                    SwingUtilities.invokeAndWait(() -> {
                    });
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    private static void edt(Runnable r) throws Throwable {
        SwingUtilities.invokeAndWait(r);
    }

    private static <T extends Component> T find(Container c, Class<T> type, String name) {
        return find(c, type, name, 0);
    }

    /**
     * The nth component of the type (and name, when one is given), depth first.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String name, int nth) {
        // A one-element array, so every level of the recursion counts down the same value.
        int[] left = { nth };
        return type.cast(search(c, type, name, left));
    }

    private static Component search(Container c, Class<?> type, String name, int[] left) {
        for (Component k : c.getComponents()) {
            // The post-decrement runs only when type and name both match. With nth = 2, the first
            // match sees 2, the second 1, and the third sees 0 and is returned.
            if (type.isInstance(k) && (name == null || name.equals(k.getName())) && left[0]-- == 0) {
                return k;
            }
            // Containers are searched in turn, including one that matched the type but was not the
            // nth, so the order is depth first.
            if (k instanceof Container) {
                Component f = search((Container) k, type, name, left);
                if (f != null) {
                    return f;
                }
            }
        }
        // Null when fewer than nth + 1 components match.
        return null;
    }

    /**
     * Depth first like search(), returning the first button whose label equals the text exactly;
     * null if none.
     */
    private static AbstractButton findText(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            if (k instanceof Container) {
                AbstractButton f = findText((Container) k, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
