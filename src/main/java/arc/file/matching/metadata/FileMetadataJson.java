/*
 * Converts a JSON file into an XML element. It reads the whole file, parses it as a JSON object,
 * serialises it with org.json's XML converter under a configurable root name ("data" by default),
 * and re-parses that text into an element. Any failure, including content that is not a JSON
 * object, yields null rather than an exception.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import org.json.JSONObject;
import org.json.XML;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;

import java.io.File;
import java.nio.file.Files;

public class FileMetadataJson implements NonXmlFileMetadata {

    private final static String DEFAULT_ELEMENT_NAME = "data";
    private String _elementName;

    public FileMetadataJson(String elementName) {
        _elementName = elementName;
    }

    public String elementName() {
        if (StringUtil.isEmptyOrNull(_elementName)) {
            return DEFAULT_ELEMENT_NAME;
        }
        return _elementName;
    }

    public void setElementName(String elementName) {
        _elementName = elementName;
    }

    public XmlDoc.Element convertFile(File f) throws Throwable {
        if ((!f.isFile()) || (!f.exists())) {
            return null;
        } else {
            try {
                // Bytes are decoded with the platform default charset.
                String fileContent = new String(Files.readAllBytes(f.toPath()));
                JSONObject json = new JSONObject(fileContent);
                String xml = XML.toString(json, elementName());
                if (xml == null) {
                    return null;
                } else {
                    XmlDoc doc = new XmlDoc();
                    doc.setIgnoreWhiteSpace(true);
                    doc.parse(xml);
                    return doc.root();
                }
            } catch (Throwable t) {
                return null;
            }
        }
    }

}
