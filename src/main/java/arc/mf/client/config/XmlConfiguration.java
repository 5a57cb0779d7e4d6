/*
 * Holds an XML configuration tree backed by one file. The tree is read lazily on first access and
 * written back only when save is called. Read and write errors are printed to standard error, not
 * thrown, so a missing, empty or unreadable file yields an empty properties element.
 */
package arc.mf.client.config;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class XmlConfiguration {

    /**
     * The name of the file on disk to use for bulk property storage
     */
    private final File _file;
    /**
     * Null until rootElement first loads it; later calls return the same cached tree, so edits
     * made to it are what save writes.
     */
    private XmlDoc.Element _configurationElement;

    public XmlConfiguration(File file) {

        _file = file;
    }

    public XmlDoc.Element rootElement() {

        if (_configurationElement == null) {
            _configurationElement = readConfiguration(_file);
        }
        return _configurationElement;
    }

    public void save() {

        writeConfiguration(_file, rootElement());
    }

    private XmlDoc.Element readConfiguration(File file) {

        try {
            // An empty file is treated like a missing one, and no parse is attempted.
            if (file.canRead() && file.length() > 0) {
                return readXmlFromFile(file);
            }
        } catch (Throwable throwable) {

            System.err.println(String.format("Failed to read configuration from file %s: %s", file, throwable));
        }
        return new XmlDoc.Element("properties");
    }

    public void writeConfiguration(File file, XmlDoc.Element element) {

        try {
            // Writes a new file, or overwrites one only if it is writable; a read-only file is
            // left as is, with no message.
            if (!file.exists() || file.canWrite()) {
                // Make sure the parent directory exists & write out the
                // configuration file.
                file.getParentFile().mkdirs();
                writeXmlToFile(file, element);
            }
        } catch (Throwable throwable) {

            System.err.println(String.format("Failed to write configuration to file %s: %s", file, throwable));
        }
    }

    private XmlDoc.Element readXmlFromFile(File file) throws Throwable {

        FileInputStream input = new FileInputStream(file);
        try {
            XmlDoc doc = new XmlDoc();
            doc.parse(new InputStreamReader(input, StandardCharsets.UTF_8));
            return doc.root();
        } finally {
            input.close();
        }
    }

    private void writeXmlToFile(File file, XmlDoc.Element element) throws Throwable {

        RandomAccessFile outputFile = new RandomAccessFile(file, "rw");
        try {
            // Truncating first is needed because rw mode keeps old bytes past the new end, so a
            // shorter configuration would leave trailing bytes.
            outputFile.setLength(0);
            // Encoded as UTF-8 so non-ASCII text is preserved.
            outputFile.write(element.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            outputFile.close();
        }
    }

}
