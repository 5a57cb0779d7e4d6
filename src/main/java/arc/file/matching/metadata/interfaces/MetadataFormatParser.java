/*
 * Contract that parses the metadata named by a filename into an XmlDoc element.
 */
package arc.file.matching.metadata.interfaces;

import arc.xml.XmlDoc;

public interface MetadataFormatParser {

    public XmlDoc.Element parseMetadata(String filename) throws Throwable;

}
