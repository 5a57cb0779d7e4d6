package arc.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text whose encoding is given by a leading byte-order mark (UTF-8, UTF-16 BE/LE or UTF-32
 * BE/LE). The mark is stripped. Without one, the default encoding is used.
 */
public class UnicodeReader extends Reader {

	private static final int BOM_SIZE = 4;

	private PushbackInputStream _in;
	private String _defaultEncoding;
	private InputStreamReader _reader;

	public UnicodeReader(InputStream in, String defaultEncoding) {
		_in = new PushbackInputStream(in, BOM_SIZE);
		_defaultEncoding = defaultEncoding;
		_reader = null;
	}

	private void init() throws IOException {
		if (_reader != null) {
			return;
		}
		byte[] bom = new byte[BOM_SIZE];
		int n = StreamUtil.readToLength(_in, bom, 0, BOM_SIZE);
		if (n < 0) {
			n = 0;
		}
		String encoding;
		int bomLength;
		if (n >= 4 && bom[0] == 0 && bom[1] == 0 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
			encoding = "UTF-32BE";
			bomLength = 4;
		} else if (n >= 4 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0 && bom[3] == 0) {
			encoding = "UTF-32LE";
			bomLength = 4;
		} else if (n >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
			encoding = "UTF-8";
			bomLength = 3;
		} else if (n >= 2 && bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
			encoding = "UTF-16BE";
			bomLength = 2;
		} else if (n >= 2 && bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
			encoding = "UTF-16LE";
			bomLength = 2;
		} else {
			encoding = _defaultEncoding;
			bomLength = 0;
		}
		if (n > bomLength) {
			_in.unread(bom, bomLength, n - bomLength);
		}
		if (encoding == null) {
			_reader = new InputStreamReader(_in);
		} else {
			_reader = new InputStreamReader(_in, encoding);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		init();
		return (_reader.read(cbuf, off, len));
	}

	@Override
	public void close() throws IOException {
		if (_reader != null) {
			_reader.close();
		} else {
			_in.close();
		}
	}
}
