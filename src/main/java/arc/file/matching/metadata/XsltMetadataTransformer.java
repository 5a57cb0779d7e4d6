/*
 * Rewrites metadata with a named XSLT stylesheet. matches reports whether any configured XPath
 * finds an element in the metadata. transform runs the stylesheet, fetched from
 * XsltTransformerCache, over the metadata's XML text and passes the target file's name and
 * absolute path as parameters. It keeps the children of the result's root for metadata() to
 * return. The result lives in the instance, so metadata() reflects the latest transform call, and
 * a null input leaves it empty. By default the original is to be removed and execution is local;
 * the location is only stored and read here.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;
import arc.file.matching.metadata.interfaces.MetadataTransformer;
import arc.xml.XmlDoc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltMetadataTransformer implements MetadataTransformer {

	public enum ExecutionLocation {LOCAL, SERVER} 
	
	private boolean _removeOriginal;	
	private List<String> _xpath;
	private String _xsltName;
	private List<XmlDoc.Element> _metadata;
	private ExecutionLocation _executionLocation = ExecutionLocation.LOCAL;
	
	public XsltMetadataTransformer(String xslt) {
		this(null, xslt);
	}
	
	public XsltMetadataTransformer(List<String> xpaths, String xslt) {
		this._removeOriginal = true;
		if (xpaths!=null) {
			addXPaths(xpaths);
		}
		this._xsltName = xslt;
	}
	
	public void addXPaths(List<String> xpaths) {
		if (this._xpath == null) {
			// The given list itself is kept, not copied, so later additions go into the caller's
			// list.
			this._xpath = xpaths;
		} else {
			this._xpath.addAll(xpaths);
		}
	}
	
	public void addXPath(String xpath) {
		if (this._xpath == null) {
			this._xpath = new ArrayList<String>();
		}

		// Unlike addXPaths, this skips XPaths already present.
		if (!this._xpath.contains(xpath)) {
		    this._xpath.add(xpath);
		}
	}

	@Override
	public boolean matches(XmlDoc.Element metadata) throws Throwable {
		XmlDoc.Element el;
		// With no XPaths configured nothing matches.
		if (this._xpath != null) {
		    for (String xpath : this._xpath) {
			    el = metadata.element(xpath);
			    if (el!=null) {
				    return true;
			    }
		    }
	    }
		return false;
	}

	@Override
	public void transform(XmlDoc.Element metadata, File context) throws Throwable {
		this._metadata = new ArrayList<XmlDoc.Element>();
		if (metadata!=null) {
			try {
		        Transformer transformer = XsltTransformerCache.transformer(this._xsltName);

		        StreamSource xmls = new StreamSource(new StringReader(metadata.toString()));
		        StringWriter xmlout = new StringWriter();

		        transformer.setParameter("targetFilename", context.getName());
		        transformer.setParameter("targetPath", context.getAbsolutePath());

		        transformer.transform(xmls, new StreamResult(new BufferedWriter(xmlout, 4096)));

		        String result = xmlout.toString();
			                        
		        MetadataFormatParser parser = MetadataFormatParserFactory.getParser(MetadataFormatParserFactory.Format.XML);
				XmlDoc.Element transformedXml = parser.parseMetadata(result);
				
				// Only the direct children of the stylesheet output's root are kept; the root
				// itself is dropped.
				if (transformedXml.elements()!=null) {
				    for (XmlDoc.Element el : transformedXml.elements()) {
				        this._metadata.add(el);
				    }
				}
			} catch (TransformerException te) {
				// Stylesheet errors are rethrown as an XML parse error with context xslt and the
				// location reported by the XSLT error.
				XmlDoc.ExParseError xpe = new XmlDoc.ExParseError(te.getMessage(), te);
				xpe.setContext("xslt");
				xpe.setLocation(te.getLocationAsString());
				throw xpe;
			}
		}
	}

	@Override
	public List<XmlDoc.Element> metadata() {
		return this._metadata;
	}

	@Override
	public boolean removeOriginal() {
		return this._removeOriginal;
	}
	
	public void setRemoveOriginal(boolean value) {
		this._removeOriginal = value;
	}
	
	public ExecutionLocation executionLocation() {
		return this._executionLocation;
	}
	
	public void setExecutionLocation(ExecutionLocation location) {
		this._executionLocation = location;
	}
}
