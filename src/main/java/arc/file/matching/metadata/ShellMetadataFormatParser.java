/*
 * Parser for the SHELL format that parses nothing; every call throws, so SHELL metadata fails at
 * parse time.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;
import arc.xml.XmlDoc;

public class ShellMetadataFormatParser implements MetadataFormatParser {

	@Override
	public XmlDoc.Element parseMetadata(String value) throws Throwable {
		throw new Exception("Shell Formatted Metadata Parser Not Implemented");
	}

}
