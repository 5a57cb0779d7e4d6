/*
 * Reads space-separated tokens and optionally quoted strings from a Reader, wrapped in a
 * LineNumberReader so callers can report line numbers. Every reading method first skips spaces
 * with removeWhiteSpace, which uses mark and reset to leave the next non-space character unread.
 * All methods update _pos and _c as they go, so calls can be interleaved on one stream.
 */
package arc.utils;

import java.io.LineNumberReader;
import java.io.Reader;

public class Parser {

	private LineNumberReader _in;
	/**
	 * _pos counts characters consumed by this parser, including skipped spaces. _c holds the last
	 * character read, which may be one that was then pushed back with reset.
	 */
	private int _pos;
	private int _c;
	private int _qchar;


	static public class ExMissingClosingQuote extends Exception {
		public ExMissingClosingQuote() {
			super("missing closing quote");
		}
	}

	static public class ExMissingLeadingQuote extends Exception {
		public ExMissingLeadingQuote(String found) {
			super("missing leading quote: found: " + found);
		}
	}


	static public final char DEFAULT_QUOTE_CHAR = '"';


	static public class QuotedString {
		private String _value;
		private boolean _quoted;

		public QuotedString(String value, boolean quoted) {
			_value = value;
			_quoted = quoted;
		}

		public boolean isQuoted() {
			return _quoted;
		}

		public String value() {
			return _value;
		}

		public String toString() {
			if (_quoted) {
				return '"' + _value + '"';
			} else {
				return _value;
			}
		}
	}


	public Parser(Reader in) {
		_in = new LineNumberReader(in);
		_pos = 0;
		_qchar = DEFAULT_QUOTE_CHAR;
	}


	public Parser(Reader in, int qchar) {
		_in = new LineNumberReader(in);
		_pos = 0;
		_qchar = qchar;
	}


	public int lineNumber() {
		return _in.getLineNumber();
	}


	public int position() {
		return _pos;
	}


	public int last() {
		return _c;
	}


	public Parser.QuotedString quotedString() throws Throwable {
		final char[] ws = { ' ', '\n' };
		return quotedString(ws);
	}


	/**
	 * Example with the default quote: input "a\"b" yields the quoted value a"b, while input ab"c
	 * throws ExMissingLeadingQuote with the text ab". A terminator is consumed rather than pushed
	 * back, and terminators are ignored inside quotes.
	 */
	public Parser.QuotedString quotedString(char[] term) throws Throwable {
		if (removeWhiteSpace() == -1) return null;

		boolean isFirst = true;
		boolean isQuoted = false;
		boolean isEscape = false;

		StringBuffer sb = new StringBuffer(256);
		try {
			while (true) {
				_c = _in.read();
				if (_c == -1) {
					// Deal with trailing backslash
					if (isEscape)
						sb.append('\\');
					if (isQuoted) throw new ExMissingClosingQuote();
					break;
				}
				++_pos;
				if (isFirst) {
					if (_c == _qchar)
						isQuoted = true;
					else if (isOneOf((char) _c, term))
						break;
					else if (_c == '\\')
						isEscape = true;
					else
						sb.append((char) _c);
					isFirst = false;
				} else if (_c == '\\') {
					if (isEscape) {
						sb.append('\\');
						isEscape = false;
					} else {
						isEscape = true;
					}
				} else if (_c == _qchar) {
					if (isEscape) {
						// Escaped quote is kept as a literal character
						if (!isQuoted && isOneOf((char) _c, term))
							break;
						sb.append((char) _c);
						isEscape = false;
					} else if (isQuoted) {
						break;
					} else {
						throw new ExMissingLeadingQuote(sb.toString() + (char)_qchar);
					}
				} else {
					// A backslash before any other character is kept literally, so \n in the input
					// stays as the two characters backslash and n.
					if (isEscape) sb.append('\\');
					if (!isQuoted && isOneOf((char) _c, term))
						break;
					else {
						sb.append((char) _c);
						isEscape = false;
					}
				}
			}
		} catch (ExMissingLeadingQuote ex) {
			throw ex;
		} catch (ExMissingClosingQuote ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other read error ends parsing with null rather than a partial string.
			return null;
		}
		return new QuotedString(sb.toString(), isQuoted);
	}


	public String tokenUpTo(char[] term) throws Throwable {
		if (removeWhiteSpace() == -1) return null;

		StringBuilder sb = new StringBuilder(256);

		try {
			while (true) {
				// Marking one character before each read lets a terminator be pushed back so the
				// next call sees it. A token that starts at a terminator, such as a newline,
				// returns null.
				_in.mark(1);
				_c = _in.read();
				if (_c == -1) {
					break;
				}

				else if (isOneOf((char) _c, term)) {
					_in.reset();
					break;
				}

				else {
					sb.append((char) _c);
					++_pos;
				}
			}

		} catch (Exception ex) { }
		if (sb.length() == 0) return null;
		return sb.toString();
	}


	/** Reads a token delimited by a space or a newline.
	 */
	public String token() throws Throwable {
		final char[] ws = { ' ', '\n' };
		return tokenUpTo(ws);
	}


	public String token(String[] valid) throws Throwable {
		if (removeWhiteSpace() == -1) return null;

		// Find the maximum length of the strings in valid.
		int mlen = 0;
		for (int i = 0; i < valid.length; i++) {
			if (valid[i].length() > mlen) mlen = valid[i].length();
		}

		String t;
		try {
			// Marking mlen + 1 characters keeps reset valid after reading one character more than
			// the longest candidate.
			_in.mark(mlen + 1);
			t = "";
		} catch (Exception ex) {
			return null;
		}

		try {
			while (true) {
				_c = _in.read();
				if (_c == -1) {
					_in.reset();
					return null;
				} else {
					t += (char) _c;
					if (t.length() > mlen) {
						_in.reset();
						return null;
					}
					// Candidates are checked after each character, so the shortest matching prefix
					// wins: with valid {"a","ab"} and input ab, "a" is returned and b stays
					// unread.
					for (int i = 0; i < valid.length; i++) {
						if (valid[i].equals(t)) {
							_pos += t.length();
							return valid[i];
						}
					}
				}
			}
		} catch (Exception ex) {
			return null;
		}
	}


	public void close() throws Throwable {
		_in.close();
	}


	private int removeWhiteSpace() throws Throwable {
		while (true) {
			_in.mark(1);
			_c = _in.read();
			if (_c == -1) return _c;
			// Only the space character is skipped; newlines are left for the terminator sets to
			// handle.
			if (_c != ' ') {
				_in.reset();
				return _c;
			}
			++_pos;
		}
	}


	private boolean isOneOf(char c, char[] set) {
		for (int i = 0; i < set.length; i++)
			if (set[i] == c) return true;
		return false;
	}
}
