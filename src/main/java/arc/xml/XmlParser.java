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

        public ExInvalidCharacter(int i, char ch) {
            super("Invalid character '" + ch + "' at position " + i);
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

        public ExInvalidEndElement(int i, String expect, String found) {
            super("Found unexpected element termination at " + i +
                  ": expected </" + expect + "> but found </" + found + ">");
        }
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

		// You cannot parse an empty document
		char ch = ctx.peek();
        switch (ch) {
			case '<':
				parseElement(ctx);
				ctx.skipWhiteSpace();

				// The script should be used up completely.
				if (ctx.hasNext()) {
					// Anything other than trailing whitespace after the root element is rejected;
					// the reported character is the first one of the document, not the stray one.
					throw new ExInvalidCharacter(ctx.index(), ch);
				}
				break;

			default:
                throw new ExInvalidCharacter(ctx.index(), ch);
			}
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
	// Return False on error.
    private boolean parseElement(Context ctx) throws Throwable {
        // The name is gathered character by character until a space, '>' or '/' decides which form
        // of start tag this is.
        StringBuffer sb = ctx.sb();
        char ch;
        String element = null;
        boolean parsing = true;

		while (parsing) {
			if (!ctx.hasNext())
				return false;

			ch = ctx.next();

			switch (ch) {
			// A space after the name means attributes follow; pushBegin is sent before them and
			// pushEnd after them.
			case ' ':
				element = sb.toString();
				int level = ctx.incLevel();
				if (!ctx.visitor().pushBegin(element, level))
					return false;

				if (!parseAttributes(element, ctx))
					return false;

				if (!ctx.visitor().pushEnd(element, level))
					return false;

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
					// A self-closing element does not change the level, and the visitor's return
					// value is not checked here.
					ctx.visitor().pushAndPop(element, ctx.level());
				} else {
					// The reported position is that of the '/'.
					throw new ExInvalidCharacter(ctx.index() - 1, '/');
				}
				break;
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

		// Reached only when the document runs out before the element closes.
		return false;
	}

    private boolean parseAttributes(String element, Context ctx) throws Throwable {
        String attrName;
        String attrValue;
        boolean escape, quoted;
        StringBuffer sb = null;
        char ch;

		ctx.skipWhiteSpace();
		ch = ctx.next();
        boolean parsing = true;

		while (parsing) {
			// A '/' or '>' ends the attribute list and is consumed here; after a '/', the '>' is
			// left for the caller.
			if (ch == '/') {
				return true;
			} else if (ch == '>') {
				return true;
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

			ctx.skipWhiteSpace();

            sb = ctx.sb();

			// This character should be a '"'
			ch = ctx.next();

            // Only double-quoted values are accepted.
            if (ch != '"') {
                throw new ExInvalidCharacter(ctx.index(), ch);
            }

			// Read the value up to the closing '"'
			escape = false;
			quoted = true;
			while (quoted) {
				ch = ctx.next();

				switch (ch) {
				// escape is never set, so the first '"' always closes the value; backslashes and
				// other characters are kept as they appear.
				case '"':
					if (escape) {
						sb.append(ch);
						escape = false;
					}
					quoted = false;
					break;
				default:
					sb.append(ch);
					break;
				}
			}

			attrValue = sb.toString();

			if (!ctx.visitor().attribute(attrName, attrValue))
				return false;

			ctx.skipWhiteSpace();
			// Reads the first character of the next attribute, or the closing '/' or '>'.
			ch = ctx.next();
		}

		return true;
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
					ctx.visitor().value(sb.toString());
					sb = null;
				}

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
