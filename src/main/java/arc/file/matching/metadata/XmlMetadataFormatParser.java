/*
 * Parses text into an XML element with whitespace ignored; a parse failure is printed and gives
 * null instead of an exception.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;
import arc.xml.XmlDoc;

public class XmlMetadataFormatParser implements MetadataFormatParser {

	@Override
	public XmlDoc.Element parseMetadata(String value) throws Throwable {
		XmlDoc.Element root=null;
		
		XmlDoc doc = new XmlDoc();
        doc.setIgnoreWhiteSpace(true);
		
		try {
			root = doc.parse(value);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return root;
	}
}
