package arc.mf.client.config;

import java.io.File;

/**
 * Resolves where client configuration files live on disk.
 */
public class ConfigurationManager {

    /**
     * @return The directory where global configuration can be stored.
     */
    public File getArcitectaConfigDir() {

        // The arcitecta.config system property overrides the default directory, which is
        // .Arcitecta under the user's home directory.
        final String arcitectaProperty = System.getProperty("arcitecta.config");
        final File arcitectaDir;
        if (arcitectaProperty == null) {
            File userDir = new File(System.getProperty("user.home"));
            arcitectaDir = new File(userDir, ".Arcitecta");
        } else {
            arcitectaDir = new File(arcitectaProperty);
        }
        return arcitectaDir;
    }

    /**
     * @param subDir The sub-dir for which the config dir is required.
     * @return The sub-dir within the arcitecta config dir.
     */
    public File getConfigDir(String subDir) {

        return new File(getArcitectaConfigDir(), subDir);
    }

    /**
     * @param fileName relative path of configuration file
     * @return the file at the specified path within the arcitecta config dir
     */
    public File getConfigFile(String fileName) {
        return new File(getArcitectaConfigDir(), fileName);

    }

    /**
     * Gets the xml configuration for an arbitrary component. Creating a new one
     * if one does not already exist.
     * 
     * @param componentName The name of the component for which the
     *            configuration is required.
     * @return A description of the configuration.
     */
    public XmlConfiguration getConfiguration(String componentName) {

        File configurationFile = new File(getArcitectaConfigDir(), getConfigurationFileName(componentName));
        return new XmlConfiguration(configurationFile);
    }

    /**
     * Gets the name of the configuration file to use for a component. If the
     * component is null then the configuration for the overall program is
     * returned.
     * 
     * @param componentName The name of the component whose configuration is
     *            required.
     * @return The name of the xml file that is storing its configuration.
     */
    private String getConfigurationFileName(String componentName) {

        // A null component gives properties.xml; "foo" gives foo-properties.xml.
        if (componentName == null) {
            return "properties.xml";
        } else {
            return String.format("%s-properties.xml", componentName);
        }
    }
}
