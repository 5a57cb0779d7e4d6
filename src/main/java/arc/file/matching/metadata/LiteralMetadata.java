/*
 * Produces metadata from a fixed text given at construction, parsed with the parser for the chosen
 * format, whatever file or folder is passed. A known-type result is returned as is; any other
 * result is wrapped in a raw-xml element. A missing literal or format gives null, and a parse that
 * yields null gives an empty list.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;
import arc.file.matching.metadata.interfaces.MetadataGenerator;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LiteralMetadata implements MetadataGenerator {

	private String _literal;
	private MetadataFormatParserFactory.Format _format;
	private boolean _knownType;
	
	public LiteralMetadata(String literal, MetadataFormatParserFactory.Format format, boolean knownType) {
		this._literal = literal;
		this._format = format;
		this._knownType = knownType;
	}
	
	@Override
	public List<XmlDoc.Element> generate(File file, File folder) throws Throwable {
		if (this._literal==null || this._format==null) {
			return null;
		}
		
		List<XmlDoc.Element> meta = new ArrayList<XmlDoc.Element>();
		// With the SHELL format this parser throws, so generate throws as well.
		MetadataFormatParser parser = MetadataFormatParserFactory.getParser(this._format);		
		XmlDoc.Element xml = parser.parseMetadata(this._literal);
		if (xml!=null) {
			if (this._knownType) {
				meta.add(xml);
			} else {
				XmlDoc.Element raw = new XmlDoc.Element("raw-xml");
				raw.add(xml);
				meta.add(raw);
			}
		}
    	return meta;
	}
}
