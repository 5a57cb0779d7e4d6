/*
 * Contract converting a file that is not XML into an XmlDoc element.
 */
package arc.file.matching.metadata.interfaces;

import arc.xml.XmlDoc;

import java.io.File;

public interface NonXmlFileMetadata {
    public XmlDoc.Element convertFile(File file) throws Throwable;
}
