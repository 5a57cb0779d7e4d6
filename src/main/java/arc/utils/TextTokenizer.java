package arc.utils;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Splits text into tokens separated by white space or a colon, for "key: value" lines. The
 * colon that ends a token is not part of it.
 */
public class TextTokenizer {

	private PushbackReader _r;

	public TextTokenizer(Reader r) {
		_r = new PushbackReader(r);
	}

	private int peek() throws IOException {
		int c = _r.read();
		if (c != -1) {
			_r.unread(c);
		}
		return (c);
	}

	private void skipWhiteSpace() throws IOException {
		int c;
		while ((c = peek()) != -1 && Character.isWhitespace(c)) {
			_r.read();
		}
	}

	public boolean hasMoreTokens() throws IOException {
		skipWhiteSpace();
		return (peek() != -1);
	}

	/**
	 * The next token, or null when there is none.
	 */
	public String nextToken() throws IOException {
		skipWhiteSpace();
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = _r.read()) != -1) {
			if (c == ':') {
				break;
			}
			if (Character.isWhitespace(c)) {
				_r.unread(c);
				break;
			}
			sb.append((char) c);
		}
		if (sb.length() == 0 && c == -1) {
			return (null);
		}
		return (sb.toString());
	}

	/**
	 * The rest of the current line, without the separating colon, the leading and trailing white
	 * space and the line end.
	 */
	public String restOfLine() throws IOException {
		int c;
		while ((c = peek()) == ' ' || c == '\t') {
			_r.read();
		}
		if (c == ':') {
			_r.read();
		}
		StringBuilder sb = new StringBuilder();
		while ((c = _r.read()) != -1 && c != '\n') {
			sb.append((char) c);
		}
		return (sb.toString().trim());
	}

}
