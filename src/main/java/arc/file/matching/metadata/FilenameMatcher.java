/*
 * Matches a file when its bare name equals the configured name, with or without case, and ignores
 * the folder and the source file argument; depth, start path and non-XML metadata are only handed
 * to the base class setters.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;

import java.io.File;

public class FilenameMatcher extends FileMatcherAbstract {

	private String _value;
	private boolean _caseSensitive;
	
	public FilenameMatcher(String name, boolean caseSensitive, boolean knownType) {
		// The short form uses depth 0 and gives no start path and no non-XML metadata.
		this(name, caseSensitive, 0, null, knownType, null);
	}
	
	public FilenameMatcher(String name, boolean caseSensitive, int depth, String startingPath, boolean knownType,
            NonXmlFileMetadata nonXmlFileMetadata) {
		super(knownType);
		_value = name;
		_caseSensitive = caseSensitive;
		setTargetFolderDepth(depth);
		setStartPath(startingPath);
		setNonXmlFileMetadata(nonXmlFileMetadata);
	}
	
	@Override
	public boolean matches(File file, File sourceFile) throws Throwable {
		if (file != null) {
			if (_caseSensitive) {
				return file.getName().equals(_value);
			} 
			// In this branch letter case plays no part on either side of the comparison.
			return file.getName().equalsIgnoreCase(_value.toLowerCase());
		}
		return false;
	}
}
