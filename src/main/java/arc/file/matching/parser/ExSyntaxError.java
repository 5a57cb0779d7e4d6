/*
 * Throwable carrying a syntax error found in a profile expression: the expression text, its line
 * and column, an optional list of expected tokens and a message. getMessage assembles these into a
 * multi-line report and prints each part only when it is set.
 */
package arc.file.matching.parser;

import java.util.Vector;

public class ExSyntaxError extends Throwable {

    // Constructors
    public ExSyntaxError(String exp, int line, int pos, Vector expected, String error) {
        _exp = exp;

        _line = line;
        _pos = pos;

        _expected = expected;
        _error = error;
    }

    /**
     * Leaves the expected list null, so getMessage prints no expected-token section.
     */
    public ExSyntaxError(String exp, int line, int pos, String error) {
        _exp = exp;

        _line = line;
        _pos = pos;

        _expected = null;
        _error = error;
    }

    public String expression() {
        return _exp;
    }

    public int line() {
        return _line;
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

        sb.append("\nSyntax error in Profile:\n");

        if (expression() != null) {
            sb.append("    ");
            sb.append(expression());
        }

        // A position of -1 means no location is given; otherwise the report echoes the expression
        // up to that column, so column 5 of "a b c d" shows "a b c" followed by " ...".
        if (position() != -1) {
            sb.append("\n\n");
            sb.append("Error at [line: ");
            sb.append(String.valueOf(line()));
            sb.append(", column: ");
            sb.append(String.valueOf(position()));
            sb.append("]:\n");

            if (expression() != null) {
                sb.append("    ");
                sb.append(expression().substring(0, position()));
                sb.append(" ...\n");
            }
        }

        if (error() != null) {
            sb.append("\n");
            sb.append("    ");
            sb.append(error());
        }

        if (_expected != null) {
            sb.append("\n\n");

            // The heading is singular or plural depending on the list size, and each entry is
            // printed through its toString on its own indented line.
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

        return (sb.toString());
    }

    // Members
    private String _exp;

    private int _line;
    private int _pos;

    private Vector _expected;
    private String _error;
}
