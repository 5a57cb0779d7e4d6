/*
 * Checked Throwable that reports an XPath syntax error. It carries the expression text, the error
 * position (-1 when unknown), an optional list of expected alternatives and an optional error
 * text. getMessage assembles these into a multi-line, indented report, and each part is shown only
 * when it is present.
 */
package arc.xml.xpath;

import java.util.Vector;

public class ExSyntaxError extends Throwable {
    
    private String _exp;
    private int _pos;
    private Vector _expected;
    private String _error;
    
    public ExSyntaxError(String exp, int pos, Vector expected, String error) {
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

    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nSyntax error in XPath:\n");
        sb.append("    ");
        sb.append(expression());
        // The prefix of the expression up to the error position is echoed, so "a/b[" at position 4
        // shows "a/b[ ...". The position must lie between 0 and the expression length for
        // substring to succeed.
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
            // A single alternative is labelled "Expected:", and two or more are labelled "Expected
            // one of:", each on its own line.
            if (_expected.size()==1) {
                sb.append("    Expected:");
            } else {
                sb.append("    Expected one of:");
            }
            for (int i=0; i<_expected.size(); i++) {
                sb.append("\n        ");
                sb.append(_expected.get(i).toString());
            }
        }
        return sb.toString();
    }

}
