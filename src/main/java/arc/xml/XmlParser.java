package arc.xml;

/**
	The XmlParser class is used to parse Xml documents.

	This parser is not dependent on network, file, socket, or other
	specific I/O implementation and therefore the parser only works
	on strings.

	The results from parsing an Xml document is a series of callbacks
	to a visitor object that implements the Visitor interface.
*/
public class XmlParser {

	/**
	 * ExInvalidCharacter
	 *
	 * The ExInvalidCharacter exception is thrown by the XmlParser when it
	 * encounters an invalid character.
	 */
    public static class ExInvalidCharacter extends Exception {
        private int _pos;

        public ExInvalidCharacter(int i, char ch) {
            super("Invalid character '" + ch + "' at position " + i);
            _pos = i;
        }

        public int position() {
            return _pos;
        }
    }

	/**
	 * ExUnexpectedEndOfDocument
	 *
	 * The ExUnexpectedEndOfDocument is thrown by the XmlParser when the
	 * document ends before parsing is complete.
	 */
    public static class ExUnexpectedEndOfDocument extends Exception {

        public ExUnexpectedEndOfDocument() {
            super("The XML document is not properly terminated.");
        }
    }

	/**
	 * ExInvalidEndElement
	 *
	 * The ExInvalidEndElement is thrown by the XmlParser when
	 * the ending element does not match the begin element.
	 *
	 */
    public static class ExInvalidEndElement extends Exception {
        private int _pos;

        public ExInvalidEndElement(int i, String expect, String found) {
            super("Found unexpected element termination at " + i +
                  ": expected </" + expect + "> but found </" + found + ">");
            _pos = i;
        }

        public int position() {
            return _pos;
        }
    }

    /**
     * The position in the document at which parsing failed: the end of the document when it ran
     * out.
     */
    public static int position(Throwable ex, String doc) {
        if (ex instanceof ExInvalidCharacter) {
            return ((ExInvalidCharacter) ex).position();
        }
        if (ex instanceof ExInvalidEndElement) {
            return ((ExInvalidEndElement) ex).position();
        }
        return doc.length();
    }

	//
	// Visitor
	//
	// This interface is used by the parser to signal a callback
    // to its visitors. If the visitor function returns true then
	// the parsing continues, otherwise the parsing of the document
	// is aborted.
	public interface Visitor {
		public boolean pushBegin(String element, int level) throws Throwable;
		public boolean attribute(String name, String value) throws Throwable;
		public boolean pushEnd(String element, int level) throws Throwable;
		public boolean value(String value) throws Throwable;
		public boolean pop(String element, int level) throws Throwable;
		public boolean pushAndPop(String element, int level) throws Throwable;
	}

	/// The parse method will parse a document passed as a string and
	/// generate callbacks to the passed visitor.
	/// @param doc - The string containing the Xml document.
	/// @param v - An instance of the Visitor class.
    public void parse(String doc, Visitor v) throws Throwable {
        // The context starts at index 0 and level 0; peek() throws ExUnexpectedEndOfDocument on an
        // empty string, so an empty document never reaches the switch.
        Context ctx = new Context(doc, v);

		// The XML declaration, comments, processing instructions and a DOCTYPE may come
		// before the root element; comments and processing instructions after it.
		skipMisc(ctx, true);

		// You cannot parse an empty document
		char ch = ctx.peek();
        switch (ch) {
			case '<':
				ctx.next();
				if (!parseElement(ctx)) {
					return;
				}
				skipMisc(ctx, false);

				// The script should be used up completely.
				if (ctx.hasNext()) {
					// Anything other than trailing whitespace, comments and processing
					// instructions after the root element is rejected.
					throw new ExInvalidCharacter(ctx.index() + 1, ctx.peek());
				}
				break;

			default:
                throw new ExInvalidCharacter(ctx.index() + 1, ch);
			}
		}

	// Skips white space, comments and processing instructions, and (before the root) a DOCTYPE.
	private static void skipMisc(Context ctx, boolean prolog) throws Throwable {
		while (true) {
			ctx.skipWhiteSpace();
			if (ctx.startsWith("<?")) {
				ctx.skipPast("?>");
			} else if (ctx.startsWith("<!--")) {
				ctx.skipPast("-->");
			} else if (prolog && ctx.startsWith("<!DOCTYPE")) {
				// An internal subset in [...] may itself hold '>' characters.
				int depth = 0;
				char c;
				while ((c = ctx.next()) != '>' || depth > 0) {
					if (c == '[') depth++;
					else if (c == ']') depth--;
				}
			} else {
				return;
			}
		}
	}

	// Replaces the character and entity references (&lt; &gt; &amp; &quot; &apos; &#n; &#xn;)
	// and the ^#n; escapes XmlSafe writes for characters XML 1.0 cannot hold. Unknown entities
	// are kept as they are.
	static String decode(String s) {
		if (s.indexOf('&') == -1) {
			return XmlSafe.inflateInvalidXml1_0Characters(s);
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = (c == '&') ? s.indexOf(';', i) : -1;
			if (end == -1) {
				sb.append(c);
				i++;
				continue;
			}
			String ent = s.substring(i + 1, end);
			String r = null;
			if (ent.equals("lt")) r = "<";
			else if (ent.equals("gt")) r = ">";
			else if (ent.equals("amp")) r = "&";
			else if (ent.equals("quot")) r = "\"";
			else if (ent.equals("apos")) r = "'";
			else if (ent.startsWith("#")) {
				try {
					int cp = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
					r = new String(Character.toChars(cp));
				} catch (Throwable t) {
					r = null;
				}
			}
			if (r == null) {
				sb.append(c);
				i++;
			} else {
				sb.append(r);
				i = end + 1;
			}
		}
		return XmlSafe.inflateInvalidXml1_0Characters(sb.toString());
	}

	//
	// Context
	//
	// This class is a wrapper for the private data used during parsing.
	//
	private static class Context {
        private int _i;
        private String _doc;
        private StringBuffer _sb;
        private Visitor _v;
        private int _level;
		
		public Context(String doc, Visitor v) {
			_doc = doc;
			_i = 0;
			_sb = new StringBuffer();
			_v = v;
			_level = 0;
		}
		
		public int index() {
			// Returns the position of the last character consumed by next(), so it is -1 before
			// anything has been read.
			return _i - 1;
		}

		public boolean hasNext() {
			if (_i < _doc.length()) {
				return true;
			} else {
				return false;
			}
		}

		public char peek() throws Throwable {
			if (_i >= _doc.length()) {
				throw new ExUnexpectedEndOfDocument();
			}

			return _doc.charAt(_i);
		}

		public char next() throws Throwable {
			if (_i >= _doc.length()) {
				throw new ExUnexpectedEndOfDocument();
			}

			// Consumes the character, unlike peek(), which leaves the index in place.
			return _doc.charAt(_i++);
		}

		// Move the index back by nb characters.
		public void push(int nb) {
			// Lets a caller un-read characters it has already consumed; nb must not exceed the
			// current index.
			_i -= nb;
		}

		public boolean startsWith(String s) {
			return _doc.startsWith(s, _i);
		}

		// Moves past the next occurrence of s.
		public void skipPast(String s) throws Throwable {
			int idx = _doc.indexOf(s, _i);
			if (idx == -1) {
				_i = _doc.length();
				throw new ExUnexpectedEndOfDocument();
			}
			_i = idx + s.length();
		}

		// Returns the text up to the next occurrence of s and moves past it.
		public String upTo(String s) throws Throwable {
			int start = _i;
			skipPast(s);
			return _doc.substring(start, _i - s.length());
		}

		public void skipWhiteSpace() throws Throwable {
			while (_i < _doc.length()) {
				char ch = _doc.charAt(_i);

				if (Character.isWhitespace(ch)) {
					_i++;
				} else {
					return;
				}
			}
		}

		public StringBuffer sb() {
			// The one buffer is shared by every parse step, so each call empties it and
			// invalidates any buffer an earlier caller still holds.
			_sb.delete(0, _sb.length());
			return _sb;
		}

		public Visitor visitor() {
			return _v;
		}

		public int level() {
			return _level;
		}

		public int incLevel() {
			// Post-increment: the caller gets the level before entering, so the root element is
			// reported at level 0.
			return _level++;
		}

		public int decLevel() {
			// Pre-decrement: the level returned on a close tag equals the level that pushBegin
			// reported for the same element.
			return --_level;
		}
	}
	//
	// parseElement
	//
	// This is a recursive parse function. The element parsing is a
	// little bit more complicated than other functions because of some
	// of the grammar ambiguities.
	//
	// Return False when the visitor aborts parsing.
    private boolean parseElement(Context ctx) throws Throwable {
        // The name is gathered character by character until a space, '>' or '/' decides which form
        // of start tag this is.
        StringBuffer sb = ctx.sb();
        char ch;
        String element = null;
        boolean parsing = true;

		while (parsing) {
			if (!ctx.hasNext())
				throw new ExUnexpectedEndOfDocument();

			ch = ctx.next();

			switch (ch) {
			// A space after the name means attributes follow; pushBegin is sent before them and
			// pushEnd after them.
			case ' ':
			case '\t':
			case '\n':
			case '\r':
				element = sb.toString();
				int level = ctx.incLevel();
				if (!ctx.visitor().pushBegin(element, level))
					return false;

				int attrs = parseAttributes(element, ctx);
				if (attrs == ABORTED)
					return false;

				if (!ctx.visitor().pushEnd(element, level))
					return false;

				// <a x="1"/> ends here.
				if (attrs == SELF_CLOSED)
					return ctx.visitor().pop(element, ctx.decLevel());

				if (!parseValue(element, ctx))
					return false;
				break;

			case '<':
				// Have to check if next character is a '/', if this
				// is the case this is a closing statement e.g. </root>
				if (ctx.peek() == '/') {
					// The index is taken before consuming '/', so an error reports the position of
					// the '<'.
					int start = ctx.index();
					ch = ctx.next();
					sb = ctx.sb();
					ch = ctx.next();

					while (ch != '>') {
						sb.append(ch);
						ch = ctx.next();
					}

					String endElement = sb.toString();
					// The end tag is matched without regard to case, so <a> ... </A> is accepted.
					if (!element.equalsIgnoreCase(endElement))
						throw new ExInvalidEndElement(start, element, endElement);

					// Returning here ends this element's recursion; the caller resumes with
					// whatever follows the end tag.
					return ctx.visitor().pop(element, ctx.decLevel());
				} else {
					if (!parseElement(ctx)) {
						return false;
					}
				}
				break;

			case '/':
				ch = ctx.next();
				if (ch == '>') {
					element = sb.toString();
					// A self-closing element does not change the level, and ends the element.
					return ctx.visitor().pushAndPop(element, ctx.level());
				} else {
					// The reported position is that of the '/'.
					throw new ExInvalidCharacter(ctx.index() - 1, '/');
				}
			case '>':
				element = sb.toString();
				// "<>" has no name and is rejected.
				if (element.length() == 0) {
					throw new ExInvalidCharacter(ctx.index(), ch);
				}
				level = ctx.incLevel();
				if (!ctx.visitor().pushBegin(element, level))
					return false;

				if (!ctx.visitor().pushEnd(element, level))
					return false;

				if (!parseValue(element, ctx))
					return false;
				break;
			default:
				sb.append(ch);
				break;

			}
		}

		return false;
	}

    private static final int ABORTED = 0;
    private static final int OPEN = 1;
    private static final int SELF_CLOSED = 2;

    // Returns OPEN after '>', SELF_CLOSED after '/>', or ABORTED when the visitor stops.
    private int parseAttributes(String element, Context ctx) throws Throwable {
        String attrName;
        String attrValue;
        boolean escape, quoted;
        StringBuffer sb = null;
        char ch;

		ctx.skipWhiteSpace();
		ch = ctx.next();
        boolean parsing = true;

		while (parsing) {
			// A '/>' or '>' ends the attribute list and is consumed here.
			if (ch == '/') {
				ch = ctx.next();
				if (ch != '>') {
					throw new ExInvalidCharacter(ctx.index(), ch);
				}
				return SELF_CLOSED;
			} else if (ch == '>') {
				return OPEN;
			} else {
				sb = ctx.sb();
			}

			// Read the attribute name up to '=' or whitespace
			while (ch != '=' && !Character.isWhitespace(ch)) {
				sb.append(ch);
				ch = ctx.next();
			}

			// Will be '=' or whitespace
			attrName = sb.toString();

            if (attrName == null) {
                throw new ExInvalidCharacter(ctx.index(), '=');
            }

			// White space may come before the '='.
			if (ch != '=') {
				ctx.skipWhiteSpace();
				ch = ctx.next();
				if (ch != '=') {
					throw new ExInvalidCharacter(ctx.index(), ch);
				}
			}

			ctx.skipWhiteSpace();

            sb = ctx.sb();

			// This character should be a '"' or a '\''
			ch = ctx.next();

            if (ch != '"' && ch != '\'') {
                throw new ExInvalidCharacter(ctx.index(), ch);
            }
            char quote = ch;

			// Read the value up to the closing '"'
			escape = false;
			quoted = true;
			while (quoted) {
				ch = ctx.next();

				// escape is never set, so the first closing quote always closes the value;
				// backslashes and other characters are kept as they appear.
				if (ch == quote) {
					if (escape) {
						sb.append(ch);
						escape = false;
					}
					quoted = false;
				} else {
					sb.append(ch);
				}
			}

			attrValue = decode(sb.toString());

			if (!ctx.visitor().attribute(attrName, attrValue))
				return ABORTED;

			ctx.skipWhiteSpace();
			// Reads the first character of the next attribute, or the closing '/' or '>'.
			ch = ctx.next();
		}

		return OPEN;
	}

    private boolean parseValue(String element, Context ctx) throws Throwable {
        StringBuffer sb = null;
        char ch;
        boolean parsing = true;

		while (parsing) {
			ch = ctx.next();

			switch (ch) {
			case '<':

				// Text is sent to the visitor in one piece before each child element or end tag,
				// so text split by children arrives as several value() calls.
				if (sb != null) {
					ctx.visitor().value(decode(sb.toString()));
					sb = null;
				}

				// Comments and processing instructions are skipped; CDATA is text as it stands.
				ctx.push(1);
				if (ctx.startsWith("<!--")) {
					ctx.skipPast("-->");
					break;
				} else if (ctx.startsWith("<![CDATA[")) {
					ctx.skipPast("<![CDATA[");
					ctx.visitor().value(ctx.upTo("]]>"));
					break;
				} else if (ctx.startsWith("<?")) {
					ctx.skipPast("?>");
					break;
				}
				ctx.next();

				// Check for ending statement, if not, recursively parse
				if (ctx.peek() == '/') {
					// The '<' is pushed back so that parseElement sees "</" and matches the end
					// tag itself.
					ctx.push(1);
					return true;
				} else {
					if (!parseElement(ctx))
						return false;
				}
				break;
			default:
				if (sb == null)
					sb = ctx.sb();
				sb.append(ch);
				break;
			}
		}

		return true;
	}
}
