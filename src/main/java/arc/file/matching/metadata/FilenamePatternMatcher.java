/*
 * Decides whether a file matches a regular expression in one of two modes. Without a find
 * template, the file's bare name must fully match the pattern. With a template, the pattern is
 * matched against the source file's name, its capture groups fill the template through
 * MatchingDeconstructor.processValue, and the file's name must equal that result. For example,
 * pattern (.*)\.dcm, find {1}.xml and source scan.dcm give scan.xml, so only a file named scan.xml
 * matches.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.utils.StringUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenamePatternMatcher extends FileMatcherAbstract {

	/**
	 * Compiled once in the constructor, case-insensitive unless caseSensitive is set, and reused
	 * on every call.
	 */
	Pattern _pattern = null;
	boolean _caseSensitive = false;
	String _find = null;
	
	public FilenamePatternMatcher(String pattern, boolean caseSensitive, boolean knownType) {
		this(pattern, caseSensitive, 0, null, knownType, null, null);
	}
	
	public FilenamePatternMatcher(String pattern, boolean caseSensitive, int depth, String startingPath, boolean knownType,
            NonXmlFileMetadata nonXmlFileMetadata, String find) {
		super(knownType);
		
		_caseSensitive = caseSensitive;
		if (_caseSensitive) {
			_pattern = Pattern.compile(pattern);
		} else {
			_pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		}
		
		this._find=find;
		setTargetFolderDepth(depth);
		setStartPath(startingPath);
		setNonXmlFileMetadata(nonXmlFileMetadata);
	}
	
	@Override
    public boolean matches(File file, File sourceFile) throws Throwable {
		if (file==null) {
			return false;
		}
		
		boolean matched = false;

		if (StringUtil.isEmptyOrNull(_find)) {
			// no find string so just match the file name against the pattern
			if (debugging()) {
				log("\t\tComparing: '" + file.getAbsolutePath() + "' to '" + _pattern + "'" + (_caseSensitive ? "(Case Sensitive)" : ""));	
			}
			
			Matcher matcher = _pattern.matcher(file.getName());
			matched = matcher.matches();
			
			if (debugging() && matched) {
				System.out.println("Matched");
			}
			return matched;
		}

		// In find mode sourceFile is dereferenced without a null check, so callers must supply it.
		String sourceFilename = sourceFile.getName();
		// good, the find is setup so pattern is being used to generate a file name to match with
		Matcher matcher = _pattern.matcher(sourceFilename);

		if (matcher.matches()) {
			// matches the pattern so get what the matching file name should be using the source file name
			String targetName = MatchingDeconstructor.processValue(sourceFilename, _pattern, _find);
			if (debugging()) {
				log("\t\tComparing: '" + file.getName() + "' with '" + targetName + "' from '" + _pattern + "'"
				+ (_caseSensitive ? "(Case Sensitive)" : "") 
						+ " with template '" + _find + "' applied to '" + sourceFilename + "'");
			}

			if (_caseSensitive) {
				matched = StringUtil.equals(file.getName(), targetName);
			} else {
				matched = StringUtil.equalsIgnoreCase(file.getName(), targetName);
			}
			
			if (debugging() && matched) {
				System.out.println("Matched");
			}
			
			return matched;
		}
		
		// A source name that does not fully match the pattern gives false without looking at the
		// file name.
		return false;
	}
}
