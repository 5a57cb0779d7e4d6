package arc.xml;

import arc.utils.NumberUtil;

/**
 Helpers that ensure that a string is XML-safe (i.e. characters such as &, ", <, etc.
 are escaped appropriately).
 */

public class XmlSafe {
	  ////////////////////////////////////////////////////////////////////////
	 // Attributes
	////////////////////////////////////////////////////////////////////////
	public static final String DEFAULT_XML_VERSION = "1.0";
	public static final String ESC_START = "^#";
	public static final String ESC_END = ";";
	  ////////////////////////////////////////////////////////////////////////
	 // Operations
	////////////////////////////////////////////////////////////////////////

	/**
	 Returns the ^#n; escape for a character, usable with XML 1.0.
	 */
	private static String escapeFor1_0(char c) {
		return ESC_START + (int) c + ESC_END;
	}

	/**
	 Returns the escape for a character for the given XML version: a
	 character reference for 1.1 and later, otherwise the ^#n; form.
	 */
	private static String escape(String xmlv, char c) {
		// NUL is never allowed as a character reference, even in XML 1.1, so it always uses the
		// ^#n; form.
		if (c == 0)
			return escapeFor1_0(c);
		// The version is compared as a string, so "1.1" and "1.2" are treated as 1.1 or later, and
		// a null version is treated as 1.0.
		if (xmlv != null && xmlv.compareTo("1.1") >= 0)
			return "&#" + (int) c + ";";
		// else, XML is 1.0
		return escapeFor1_0(c);
	}

	/**
	 This method takes an international Unicode string
	 and formats it to be escaped appropriately for the
	 default XML version.

	 The following characters are escaped:
	 <, >, &, ", carriage return, '^' starting an escape sequence
	 and characters outside the valid XML range.
	 */
	public static String safeValue(String value) throws Throwable {
		// safeValue throws on a null value, unlike process, which ignores it.
		StringBuffer sb = new StringBuffer(value.length());
		XmlSafe.process(DEFAULT_XML_VERSION, value, new XmlSafe.Document() {
			public void appendProcessedValue(String value) throws Throwable { sb.append(value); }
		});
		return sb.toString();
	}

	// Passes the value to the document, escaping only the characters
	// that need it.
	public static void process(String xmlv, String value, Document d) throws Throwable {

		if (value == null)
			return;
		
		int idx2 = nextUnsafeSymbol(value, 0);
		
		if (idx2 == -1) {
			d.appendProcessedValue(value);
			return;
		}
		
		int idx1 = 0;
		
		while (idx2 != -1) {
			// Text between unsafe characters is passed on unchanged, and empty runs are skipped.
			if (idx2 != idx1)
				d.appendProcessedValue(value.substring(idx1, idx2));

			char c = value.charAt(idx2);
			switch (c) {
			// A '^' is escaped only when it starts a "^#integer;" sequence, so later inflation
			// does not turn the literal text into a character.
			case '^': d.appendProcessedValue(escape(xmlv, c)); break; 
			case '"': d.appendProcessedValue("&#34;"); break; 
			case '&':  d.appendProcessedValue("&#38;"); break; 
			case '<': d.appendProcessedValue("&lt;"); break; 
			case '>': d.appendProcessedValue("&gt;"); break; 
            case '\r': d.appendProcessedValue("&#13;"); break;
            // Invalid characters are escaped, e.g. ^#27; for XML 1.0
			default:
					// Codes 1 to 8 fall into this branch; they are out of the valid range, so they
					// are escaped too.
					if (inValidRange(c))
						d.appendProcessedValue(String.valueOf(c));
					else if (xmlv != null && xmlv.compareTo("1.1") >= 0 && Character.isSupplementaryCodePoint(value.codePointAt(idx2))) {
						// XML 1.1 refers to a surrogate pair by its code point; a reference to
						// either half is not allowed.
						d.appendProcessedValue("&#" + value.codePointAt(idx2) + ";");
						idx2++;
					}
					else 
						d.appendProcessedValue(escape(xmlv, c));
			}
			// Scanning resumes after the character just handled, and the rest of the value is
			// appended after the loop.
			idx1 = idx2 + 1;
			idx2 = nextUnsafeSymbol(value, idx1);
		}
		
		if (idx1 < value.length()) {
			d.appendProcessedValue(value.substring(idx1));			
		}
	}

	private static int nextUnsafeSymbol(String value, int after) {
		int vlen = value.length();

		for (int i = after; i < vlen; i++) {
			char ch = value.charAt(i);

			switch (ch) {
			// special chars in attr values.
			// The ^# escape must be escaped too!
			case '\0':
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: 
				return i;
				
			case '^': 
				// A lone '^' that does not start a numeric escape is not unsafe.
				if (isEscapeSequence(value, i))
					return i;
				break;
			case '"':
			case '&':
			case '<':
			case '>': 
			case '\r': return i;

			default: if (!inValidRange(ch)) return i;
			}
		}
		
		return -1; // no unsafe symbol left
	}

	// Returns true if the character is allowed in an XML document.
	public static boolean inValidRange(char ch) {
	    switch (ch)  {
	    case 9: return true; //  == 9->0x9 
	    case 10: return true; // == 10 ->  0xA
	    case 13: return true; //  = 13 ->  0xD
	    default:
			if (ch >= 32 && ch <= 55295) return true;
	        if (ch >= 57344 && ch <= 65533) return true;
	        // A char never exceeds 65535, so this range is never true; surrogate halves (55296 to
	        // 57343) fall outside every range, and process escapes them one by one for XML 1.0.
	        if (ch >= 65536 && ch <= 1114111) return true;
	        else
	            return false;
	    }
	}

	private static boolean isEscapeSequence(String s, int idx) {
		// The search is not anchored at idx, so a later "^#n;" in the string also makes this '^'
		// count as unsafe.
		int sidx = s.indexOf(ESC_START, idx);
		
		if (sidx == -1)
			return false;

		int eidx = s.indexOf(ESC_END, sidx + ESC_START.length());
		
		if (eidx == -1)
			return false;
	
		sidx += ESC_START.length();
		
		String n = s.substring(sidx, eidx);
		
		// Anything between "^#" and ";" that is not an integer, such as "^#x;", does not count as
		// an escape.
		if (! NumberUtil.isInteger(n))
			return false;
		
		return true;
	}
	
	
	/**
	 Replaces each '^#' followed by an integer and a ';' with the
	 character of that code.

	 This is not equivalent to trying to remove illegal xml chars from
	 the string.
	 */
	public static String inflateInvalidXml1_0Characters(String s) {
		if (s == null)
			return s;

		int idx = 0;
		int sidx = s.indexOf(ESC_START, idx);
		
		if (sidx == -1)
			return s;

		int eidx = s.indexOf(ESC_END, sidx + ESC_START.length());
		
		if (eidx == -1)
			return s;

		StringBuilder sb = new StringBuilder(s.length());

		while (sidx >= 0) {
			if (sidx > idx)
				sb.append(s.substring(idx, sidx)); // something
												// between start of
												// escape seq. and end
												// of previous seq

			sidx += ESC_START.length();
			// When the text between "^#" and ";" is not an integer, the whole sequence is copied
			// through unchanged.
			String n = s.substring(sidx, eidx);

			if (! NumberUtil.isInteger(n)) {
				sb.append(ESC_START);
				sb.append(n);
				sb.append(ESC_END);
			} else {
				int nn = Integer.parseInt(n);
				// The cast keeps only the low 16 bits, so a code above 65535 turns into a
				// different character.
				sb.append((char)nn);
			}

			eidx += ESC_END.length();

			idx = eidx;
			sidx = s.indexOf(ESC_START, eidx);
			if (sidx == -1)
				break;
			eidx = s.indexOf(ESC_END, sidx + ESC_START.length());
			if (eidx == -1)
				break;
		}
		
		if (idx < s.length())
			sb.append(s.substring(idx));
		
		return sb.toString();
    }

	/**
	This interface receives the processed (escaped) parts of a value
	from the process() method.
	 */
	public interface Document {
		public void appendProcessedValue(String value) throws Throwable;
	}

}
