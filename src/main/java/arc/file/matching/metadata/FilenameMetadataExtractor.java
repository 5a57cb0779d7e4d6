/*
 * Builds metadata for a file by running each added MatchingDeconstructor, in the order added,
 * against either the file's bare name or its Unix-style full path, as each deconstructor chooses.
 * Elements from a known-type deconstructor are added directly; those from any other are wrapped
 * together in one raw-xml element per deconstructor. The folder argument is not used.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataGenerator;
import arc.utils.CollectionUtil;
import arc.utils.FileUtil;
import arc.xml.XmlDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilenameMetadataExtractor implements MetadataGenerator {

	private List<MatchingDeconstructor> _patterns;
	
	public List<MatchingDeconstructor> patterns() {
		return this._patterns;
	}
	
	public void addPattern(MatchingDeconstructor pattern) {
		if (this._patterns==null) {
			this._patterns = new ArrayList<MatchingDeconstructor>();
		}
		this._patterns.add(pattern);
	}
	
	@Override
	public List<XmlDoc.Element> generate(File file, File folder) throws Throwable {
		// With no patterns this returns null rather than an empty list, while patterns that all
		// fail to match give an empty list.
		if (this._patterns==null || this._patterns.size()==0) {
			return null;
		}
		
		List<XmlDoc.Element> meta = new ArrayList<XmlDoc.Element>();
		for (MatchingDeconstructor md : patterns()) {

    		String source = md.fullPath() 
			                ? FileUtil.convertToUnixPath(file) 
			                : file.getName();

			if (md.matches(source)) {
				Collection<XmlDoc.Element> elements = md.process(source);
				if (CollectionUtil.isNotEmpty(elements)) {
    				if (md.knownType()) {
    					meta.addAll(elements);
    				} else {
    					XmlDoc.Element raw = new XmlDoc.Element("raw-xml");
    					raw.addAll(elements);
    					meta.add(raw);
    				}
    			}
			}
		}
    	return meta;
	}
}
