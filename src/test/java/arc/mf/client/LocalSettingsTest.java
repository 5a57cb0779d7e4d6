/*
 * Checks where ConfigurationManager keeps named settings files, how KeyStoreConfigurationFactory
 * finds its key store, and that an HTTPS logon works alongside the security repositories. The
 * first test relies on the StandIn making its own config subfolder the configuration directory.
 * The second test works on a bare XmlConfiguration file in a JUnit temporary folder.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arc.mf.client.config.ConfigurationManager;
import arc.mf.client.config.XmlConfiguration;
import arc.network.secure.KeyStoreConfiguration;
import arc.xml.XmlDoc;

class LocalSettingsTest {

    /** Job 9: settings saved and read back, key store settings, and the stores used by a TLS connect. */
    @Test
    void localSettingsAndTlsStores() throws Throwable {
        StandIn si = new StandIn(true);
        try {
            File dir = new File(si.dir, "config");
            ConfigurationManager cm = new ConfigurationManager();
            // The manager must resolve to the StandIn's config folder for the file checks below to
            // hold.
            assertEquals(dir, cm.getArcitectaConfigDir());

            XmlConfiguration cfg = cm.getConfiguration("tool");
            cfg.rootElement().add(new XmlDoc.Element("server", "127.0.0.1"));
            // save writes NAME-properties.xml in that folder, and a fresh getConfiguration reads
            // it back.
            cfg.save();
            assertTrue(new File(dir, "tool-properties.xml").isFile());
            assertEquals("127.0.0.1", cm.getConfiguration("tool").rootElement().value("server"));
            // An unknown name yields a root with no server value rather than an error.
            assertNull(cm.getConfiguration("absent").rootElement().value("server"));

            KeyStoreConfigurationFactory ksf = new KeyStoreConfigurationFactory(cm);
            // Without key-store-properties.xml, the store file defaults to certs in the config
            // folder.
            assertEquals(new File(dir, "certs"), ksf.createConfiguration().getStoreFile());
            File ks = new File(si.dir, "my-store");
            // Writing the properties file changes what the next createConfiguration returns, so
            // the factory reads it again on each call.
            Files.writeString(new File(dir, "key-store-properties.xml").toPath(),
                    "<properties><type>PKCS12</type><file>" + ks.getPath() + "</file></properties>");
            KeyStoreConfiguration kc = ksf.createConfiguration();
            assertEquals(ks, kc.getStoreFile());
            assertEquals("PKCS12", kc.keystoreType());

            assertNotNull(SecurityRepositories.identityRepository());
            assertNotNull(SecurityRepositories.trustRepository());
            // The HTTPS logon runs after the identity and trust repositories are checked just
            // above.
            ServerClient.Connection cxn = RemoteServer.createHttps("127.0.0.1", si.server.httpsPort()).open();
            cxn.connect("system", "manager", "pw1");
            assertEquals("0", cxn.execute("server.ping").value("size/@bytes"));
            cxn.close();
        } finally {
            si.stop();
        }
    }

    @Test
    void nonAsciiSettingsReadBack(@TempDir Path dir) throws Throwable {
        File f = dir.resolve("tool-properties.xml").toFile();
        XmlConfiguration cfg = new XmlConfiguration(f);
        cfg.rootElement().add(new XmlDoc.Element("server", "Z\u00fcrich"));
        cfg.save();
        // A fresh XmlConfiguration on the same file must read the non-ASCII ü back unchanged.
        assertEquals("Z\u00fcrich", new XmlConfiguration(f).rootElement().value("server"));
    }

}
