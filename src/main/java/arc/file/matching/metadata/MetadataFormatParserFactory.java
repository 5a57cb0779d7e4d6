/*
 * Maps a Format to a new parser instance on each call: XML gives the XML parser and SHELL a parser
 * that always throws.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;

public class MetadataFormatParserFactory {
	
	public enum Format {XML, SHELL};
	
	public static MetadataFormatParser getParser(Format format) {
		// create the parser implementation for the given format
		switch (format) {		
		case XML:
			return new XmlMetadataFormatParser();

		case SHELL:
			return new ShellMetadataFormatParser();

		default:
			return null;
		}
	}
}
