/*
 * Carries a profile syntax error as a Throwable: the expression text, line and column, an optional
 * list of expected items and a message. getMessage assembles these into a multi-line report.
 */
package arc.export.matching.parser;

import java.util.Vector;

public
class ExSyntaxError extends Throwable {

    private String _exp;
    private int _line;
    private int _pos;
    /**
     * Raw Vector; each element is shown through its toString in the report.
     */
    private Vector _expected;
    private String _error;

    public
    ExSyntaxError(String exp, int line, int pos, Vector expected, String error) {
	_exp = exp;
	_line = line;
	_pos = pos;
	_expected = expected;
	_error = error;
    }

    /**
     * Leaves expected null, so the report has no Expected section.
     */
    public
    ExSyntaxError(String exp, int line, int pos, String error) {
	_exp      = exp;
	_line     = line;
	_pos      = pos;
	_expected = null;
	_error    = error;
    }
    
    public
    String expression() {
	return _exp;
    }

    public
    int line() {
	return _line;
    }

    public
    int position() {
	return _pos;
    }
    
    public
    Vector expected() {
	return _expected;
    }
    
    public
    String error() {
	return _error;
    }

    public
    String getMessage() {

	StringBuffer sb = new StringBuffer();

        sb.append("\nSyntax error in Profile:\n");
	
	if(expression() != null) {
	    sb.append("    ");
	    sb.append(expression());
	}

	// A position of -1 means no location, and the line, column and text-up-to-error parts are
	// skipped.
	if(position() != -1) {
	    sb.append("\n\n");
	    sb.append("Error at [line: ");
	    sb.append(String.valueOf(line()));
	    sb.append(", column: ");
	    sb.append(String.valueOf(position()));	    
	    sb.append("]:\n");
	    
	    if(expression() != null) {
		sb.append("    ");
		// The column is used as a character offset into the whole expression. For example,
		// expression "match foo" with position 6 prints "match " followed by " ...".
		sb.append(expression().substring(0, position()));
		sb.append(" ...\n");
	    }
	}

	if(error() != null) {
	    sb.append("\n");
	    sb.append("    ");	    
	    sb.append(error());
	}

	if(_expected != null) {

	    sb.append("\n\n");
	    
	    // One expected item gives the singular heading; any other count gives "Expected one of:".
	    if(_expected.size() == 1) {
		sb.append("    Expected:");
	    } else {
		sb.append("    Expected one of:");
	    }
	    
	    for(int i = 0; i < _expected.size(); i++) {
		sb.append("\n        ");
		sb.append(_expected.get(i).toString());
	    }
	}

	return sb.toString();
    }
}
