package arc.mf.client;

import java.io.File;
import java.nio.file.Files;

import stubs.server.StandInServer;

/**
 * Starts the stand-in server in-process on free loopback ports, with its settings and data in a
 * temporary folder. The client's per-user configuration is pointed at the same folder.
 */
final class StandIn {

    /**
     * The tests log on with these users and passwords and with the token tok-1.
     */
    static final String SETTINGS = "<settings><event wait=\"2000\"/><domain name=\"system\"><user name=\"manager\" password=\"pw1\"/>"
            + "<user name=\"other\" password=\"pw2\"/></domain>"
            + "<token domain=\"system\" user=\"manager\">tok-1</token></settings>";

    final File dir;
    final StandInServer server;

    StandIn(boolean https) throws Throwable {
        dir = Files.createTempDirectory("stand-in").toFile();
        // The client's config folder follows this property; LocalSettingsTest expects it at
        // dir/config.
        System.setProperty("arcitecta.config", new File(dir, "config").getPath());
        File settings = new File(dir, "settings.xml");
        Files.writeString(settings.toPath(), SETTINGS);
        server = new StandInServer(settings, new File(dir, "data"));
        // Port 0 lets the system pick a free port, read back through tcpPort() and the like.
        server.start(0, https ? 0 : -1, https ? 0 : -1);
    }

    RemoteServer tcp() throws Throwable {
        return new RemoteServer("127.0.0.1", server.tcpPort(), false, false);
    }

    ServerClient.Connection logon() throws Throwable {
        ServerClient.Connection cxn = tcp().open();
        cxn.connect("system", "manager", "pw1");
        return cxn;
    }

    void stop() {
        server.stop();
    }

}
