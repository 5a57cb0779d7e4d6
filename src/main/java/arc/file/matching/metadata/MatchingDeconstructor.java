/*
 * Turns a string such as a file name into metadata elements with a regular expression and a
 * template. Each capture group of the first match is trimmed and substituted into the template by
 * every processor in PROCESSORS. The filled template is then parsed in the chosen format.
 * FilenamePatternMatcher shares the same substitution through the public processValue, which
 * leaves values unescaped.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.MetadataFormatParser;
import arc.xml.XmlDoc;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchingDeconstructor {

	/**
	 * Order matters: for each group all five processors run in this order, each seeing the
	 * template as the previous one left it.
	 */
	private static final ValueProcessor[] PROCESSORS = new ValueProcessor[] 
			{ new MetadataDeconstructorDefaultProcesssor(),
			  new MetadataDeconstructorUpperProcesssor(),
			  new MetadataDeconstructorLowerProcesssor(),
			  new MetadataDeconstructorDateProcesssor(),
			  new MetadataDeconstructorFunctionProcesssor() };
	
	Pattern _pattern = null;
	private String _regex;
	private String _separation;
	private MetadataFormatParserFactory.Format _format;
	private boolean _knownType;
	private boolean _fullPath;
	
	public MatchingDeconstructor(String regex, String seperation, MetadataFormatParserFactory.Format format,
			boolean caseSensitive, boolean knownType, boolean fullPath) {
		this._regex = regex;
		this._separation = seperation;
		this._format = format;
		this._knownType = knownType;
		this._fullPath = fullPath;
		
		if (caseSensitive) {
			this._pattern = Pattern.compile(this._regex); 
		} else { 
			this._pattern = Pattern.compile(this._regex, Pattern.CASE_INSENSITIVE);
		}
	}
	
	/**
	 * Requires the whole string to match, whereas processValue fills groups from the first partial
	 * match found.
	 */
	public boolean matches(String source) {
		Matcher matcher = this._pattern.matcher(source);
		return matcher.matches();
	}
	
	public boolean knownType() {
		return this._knownType;
	}

	public boolean fullPath() {
		return this._fullPath;
	}
	
	public List<XmlDoc.Element> process(String source) throws Throwable {
		// The filled template is wrapped in one root element so that several top-level elements
		// parse as a single document, and only the root's children are returned. For example,
		// regex (\w+)_(\d+)\.txt, template <id>{1}</id><n>{2}</n> and source abc_12.txt give
		// elements id=abc and n=12.
		String value = String.format("<zxyabc>%s</zxyabc>", processValue(source, this._pattern, this._separation, true));

		MetadataFormatParser parser = MetadataFormatParserFactory.getParser(this._format);
		XmlDoc.Element xml = parser.parseMetadata(value);
		if (xml != null && xml.hasSubElements()) {
			return xml.elements();
		}
		
		// A failed parse or a root with no children gives null.
		return null;
	}

	public static String processValue(String source, Pattern pattern, String template) throws Throwable {
		return processValue(source, pattern, template, false);
	}

	/**
	 * With xml set, the values and the source the processors see have their markup characters
	 * written as character references, so that they stay text in an XML template.
	 */
	private static String processValue(String source, Pattern pattern, String template, boolean xml) throws Throwable {
		
		Matcher matcher = pattern.matcher(source);
		String value;
		// With no match the template comes back unchanged, placeholders included.
		if (matcher.find()) {
			// Group 0, the whole match, is filled first, so {0} placeholders take the full matched
			// text.
			for (int groupNumber = 0; groupNumber <= matcher.groupCount(); groupNumber++) {
				// An optional group that did not take part gives null here and is taken as empty.
				String group = matcher.group(groupNumber);
				value = group == null ? "" : group.trim();
				
				for (ValueProcessor p : PROCESSORS) {
					template = xml ? p.process(template, escape(source), groupNumber, escape(value))
							: p.process(template, source, groupNumber, value);
				}

			}
		}
		
		return template;
	}

	private static String escape(String s) {
		// The ampersand is replaced first so that the ampersands of the later references are not
		// escaped again.
		return s.replace("&", "&#38;").replace("<", "&#60;").replace(">", "&#62;").replace("\"", "&#34;")
				.replace("'", "&#39;");
	}
}
