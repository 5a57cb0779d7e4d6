/*
 * Turns a path string into an XPath by recursive descent, with one cursor (_pos) moving forward
 * through _exp. parse builds a fresh compiler for each string. path reads steps separated by '/'
 * and joins each step's bracketed predicates with XPathAnd; predicate reads terms joined by 'and'
 * or '&&'; term chooses an ordinal, element or attribute expression. The helpers name, literal,
 * peek and skipSpace all advance the same cursor, and every syntax error is an ExSyntaxError that
 * carries the string, the cursor position and what was expected.
 */
package arc.xml.xpath.parser;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;
import arc.xml.xpath.XPathAnd;
import arc.xml.xpath.XPathAttribute;
import arc.xml.xpath.XPathAttributeExpr;
import arc.xml.xpath.XPathComparator;
import arc.xml.xpath.XPathElement;
import arc.xml.xpath.XPathElementExpr;
import arc.xml.xpath.XPathExpr;
import arc.xml.xpath.XPathOrdinalExpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Compiles paths with predicates:
 * <pre>
 *   path      := step ('/' step)*          an attribute step only last
 *   step      := '@' name | name predicate*
 *   predicate := '[' term (('and' | '&&') term)* ']'
 *   term      := integer                   position, from 1
 *              | ['@'] name                exists
 *              | ['@'] name ('=' | '!=') literal
 *   literal   := 'text' | "text" | word
 * </pre>
 */
public class XPathCompiler {

    private String _exp;
    private int _pos;

    /**
     * The constructor is private and the cursor never moves back, so each parse needs its own
     * instance.
     */
    private XPathCompiler(String exp) {
        _exp = exp;
        _pos = 0;
    }

    public static XPath parse(String xpath) throws Throwable {
        return new XPathCompiler(xpath).path();
    }

    private XPath path() throws Throwable {
        XPath xp = new XPath(new ArrayList<>());
        while (true) {
            // An attribute step ends the path: "a/@id" gives element a, then attribute id, while
            // "@id/b" fails at the '/'.
            if (peek() == '@') {
                _pos++;
                xp.add(new XPathAttribute(name()));
                if (_pos < _exp.length()) {
                    throw error("end of path", "an attribute must be the last step");
                }
                return xp;
            }
            String name = name();
            XPathExpr exp = null;
            while (peek() == '[') {
                _pos++;
                XPathExpr pe = predicate();
                // Several bracket groups on one step nest left to right, so "a[1][@x]" becomes
                // XPathAnd(ordinal 1, exists @x).
                exp = (exp == null) ? pe : new XPathAnd(exp, pe);
            }
            xp.add(new XPathElement(name, exp));
            if (_pos == _exp.length()) {
                return xp;
            }
            // Any other character after a step fails here; for "a b" the cursor rests on the
            // space, because name() skips space only before a name.
            expect('/');
        }
    }

    private XPathExpr predicate() throws Throwable {
        List<XPathExpr> terms = new ArrayList<XPathExpr>();
        terms.add(term());
        while (true) {
            skipSpace();
            if (peek() == ']') {
                _pos++;
                break;
            }
            // After "]" is ruled out, only "&&" or "and" may follow a term; the next term() skips
            // any space after them.
            if (_exp.startsWith("&&", _pos)) {
                _pos += 2;
            } else if (_exp.startsWith("and", _pos)) {
                _pos += 3;
            } else {
                throw error("']', 'and' or '&&'", null);
            }
            terms.add(term());
        }
        // A single term is returned without an XPathAnd wrapper.
        return terms.size() == 1 ? terms.get(0) : new XPathAnd(terms);
    }

    private XPathExpr term() throws Throwable {
        skipSpace();
        // A run of digits is a 1-based position: "[2]" gives XPathOrdinalExpr(2), which matches
        // idx 1. A run too long for int makes parseInt throw NumberFormatException.
        if (Character.isDigit(peek())) {
            int start = _pos;
            while (Character.isDigit(peek())) {
                _pos++;
            }
            return new XPathOrdinalExpr(Integer.parseInt(_exp.substring(start, _pos)));
        }
        boolean attr = false;
        if (peek() == '@') {
            attr = true;
            _pos++;
        }
        String name = name();
        skipSpace();
        int comparator;
        Object value = null;
        if (peek() == '=') {
            _pos++;
            comparator = XPathComparator.EQUALS;
            value = literal();
        } else if (_exp.startsWith("!=", _pos)) {
            _pos += 2;
            comparator = XPathComparator.NOT_EQUALS;
            value = literal();
        } else {
            // With no '=' or '!=', the term only tests existence and its value stays null.
            comparator = XPathComparator.EXISTS;
        }
        return attr ? new XPathAttributeExpr(name, comparator, value) : new XPathElementExpr(name, comparator, value);
    }

    private String literal() throws Throwable {
        skipSpace();
        char q = peek();
        // A quoted literal runs to the next matching quote, with no escapes: "'a b'" yields "a b",
        // and "''" yields an empty value.
        if (q == '\'' || q == '"') {
            int end = _exp.indexOf(q, _pos + 1);
            if (end == -1) {
                throw error("closing " + q, "unterminated literal");
            }
            String v = _exp.substring(_pos + 1, end);
            _pos = end + 1;
            return v;
        }
        int start = _pos;
        // An unquoted literal stops at a space, ']' or '&', so "[x=5]" yields "5" and leaves the
        // cursor on ']'.
        while (_pos < _exp.length() && " ]&".indexOf(_exp.charAt(_pos)) == -1) {
            _pos++;
        }
        if (_pos == start) {
            throw error("a value", null);
        }
        return _exp.substring(start, _pos);
    }

    /**
     * A name, prefix:name, '*' or '..'.
     */
    private String name() throws Throwable {
        skipSpace();
        int start = _pos;
        while (_pos < _exp.length()) {
            char c = _exp.charAt(_pos);
            // These characters admit prefix:name, '*' and '..' as names; '=', '[', '/' and '@' end
            // a name.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '*') {
                _pos++;
            } else {
                break;
            }
        }
        if (_pos == start) {
            throw error("a name", null);
        }
        return _exp.substring(start, _pos);
    }

    private void expect(char c) throws Throwable {
        if (peek() != c) {
            throw error("'" + c + "'", null);
        }
        _pos++;
    }

    private char peek() {
        // At the end of the string this returns 0, so callers compare characters without their own
        // bounds checks.
        return _pos < _exp.length() ? _exp.charAt(_pos) : 0;
    }

    private void skipSpace() {
        while (_pos < _exp.length() && Character.isWhitespace(_exp.charAt(_pos))) {
            _pos++;
        }
    }

    private ExSyntaxError error(String expected, String msg) {
        Vector<String> ev = new Vector<String>();
        ev.add(expected);
        if (msg == null) {
            // With no message given, the error names the character at the cursor, or reports the
            // end of the path.
            msg = _pos < _exp.length() ? "unexpected '" + _exp.charAt(_pos) + "'" : "unexpected end of path";
        }
        return new ExSyntaxError(_exp, _pos, ev, msg);
    }
}
