/*
 * Holds one process-wide XML configuration and its root element, which callers read and edit
 * through properties(). One of the setLocation methods must run first; until then properties()
 * returns null and save() does nothing. save() writes the configuration, including whatever edits
 * were made to the shared element.
 */
package arc.mf.client.gui;

import arc.mf.client.config.ConfigurationManager;
import arc.mf.client.config.XmlConfiguration;
import arc.xml.XmlDoc;

import java.io.File;

public class LocalProperties {

    private static XmlConfiguration _xmlConfiguration;
    private static XmlDoc.Element _properties;

    public synchronized static XmlDoc.Element properties() {
        return _properties;
    }

    public static void setLocationToUserHome() throws Throwable {
        setLocationToUserHome(null);
    }

    public static void setLocationToUserHome(String appName) throws Throwable {
        ConfigurationManager configurationManager = new ConfigurationManager();
        setConfiguration(configurationManager.getConfiguration(appName));
    }

    public static void setLocation(File file) throws Throwable {
        setConfiguration(new XmlConfiguration(file));
    }

    private synchronized static void setConfiguration(XmlConfiguration configuration) {
        _xmlConfiguration = configuration;
        // The root element is cached here, so changes callers make to it are what save() later
        // writes.
        _properties = _xmlConfiguration.rootElement();
    }

    public synchronized static void save() throws Throwable {

        if (_xmlConfiguration != null) {
            _xmlConfiguration.save();
        }
    }
}
