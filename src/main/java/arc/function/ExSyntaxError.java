/*
 * Carries a function-expression syntax error: the expression text, the failing position, an
 * optional list of expected items and a message. getMessage builds a multi-line report from these.
 */
package arc.function;

import java.util.Vector;

public class ExSyntaxError extends Throwable {

	private String _exp;
	private int _pos;
	private Vector _expected;
	private String _error;

	public ExSyntaxError(String exp, int pos, Vector expected,
			String error) {
		_exp = exp;
		_pos = pos;
		_expected = expected;
		_error = error;
	}

	public ExSyntaxError(String exp, int pos, String error) {
		_exp = exp;
		_pos = pos;
		_expected = null;
		_error = error;
	}

	public String expression() {
		return _exp;
	}

	public int position() {
		return _pos;
	}

	public Vector expected() {
		return _expected;
	}

	public String error() {
		return _error;
	}

	@Override
	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nSyntax error in Function:\n");
		sb.append("    ");
		sb.append(expression());
		// A position of -1 omits the excerpt; otherwise the text before the position is shown,
		// e.g. expression "a(b" at 2 prints "a( ...", and a position past the end makes substring
		// throw.
		if (position() != -1) {
			sb.append("\n\n");
			sb.append("Error at [position: ");
			sb.append(String.valueOf(position()));
			sb.append("]:\n");
			sb.append("    ");
			sb.append(expression().substring(0, position()));
			sb.append(" ...\n");
		}
		if (error() != null) {
			sb.append("\n");
			sb.append("    ");
			sb.append(error());
		}
		if (_expected != null) {
			sb.append("\n\n");
			// One expected item prints "Expected:", several print "Expected one of:", each on its
			// own line via toString.
			if (_expected.size() == 1) {
				sb.append("    Expected:");
			} else {
				sb.append("    Expected one of:");
			}
			for (int i = 0; i < _expected.size(); i++) {
				sb.append("\n        ");
				sb.append(_expected.get(i).toString());
			}
		}

		return sb.toString();
	}
}
