// Stand-in for the remote data server, which can't be had here: the small subset of the asset query language that it evaluates.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Terms: namespace='NS', namespace&gt;='NS' (NS or below), name='N', name=ignore-case('N'),
 * type='T', id=N, asset has content; joined with and, or and parentheses. Anything else is
 * refused.
 */
class Where {

    private final List<String> _tokens = new ArrayList<String>();
    private int _pos;
    private final Predicate<AssetStore.Asset> _p;

    Where(String where) throws Throwable {
        tokenise(where == null ? "" : where);
        if (_tokens.isEmpty()) {
            _p = a -> true;
        } else {
            _p = or();
            if (_pos != _tokens.size()) {
                throw invalid("unexpected '" + _tokens.get(_pos) + "'");
            }
        }
    }

    boolean matches(AssetStore.Asset a) {
        return _p.test(a);
    }

    private Call.Failure invalid(String why) {
        return new Call.Failure(Services.EX_INVALID_ARGUMENT, "Unsupported query: " + why);
    }

    private void tokenise(String s) throws Throwable {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == '=') {
                _tokens.add(String.valueOf(c));
                i++;
            } else if (c == '>' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                _tokens.add(">=");
                i += 2;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= s.length()) {
                        throw invalid("unterminated string");
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < s.length() && s.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                _tokens.add(sb.toString());
            } else if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ':') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "-_:.".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                _tokens.add(s.substring(i, j));
                i = j;
            } else {
                throw invalid("unexpected character '" + c + "'");
            }
        }
    }

    private String peek() {
        return _pos < _tokens.size() ? _tokens.get(_pos) : null;
    }

    private String next() throws Throwable {
        if (_pos >= _tokens.size()) {
            throw invalid("unexpected end");
        }
        return _tokens.get(_pos++);
    }

    private void expect(String t) throws Throwable {
        String n = next();
        if (!n.equalsIgnoreCase(t)) {
            throw invalid("expected '" + t + "', found '" + n + "'");
        }
    }

    private Predicate<AssetStore.Asset> or() throws Throwable {
        Predicate<AssetStore.Asset> p = and();
        while ("or".equalsIgnoreCase(peek())) {
            _pos++;
            p = p.or(and());
        }
        return p;
    }

    private Predicate<AssetStore.Asset> and() throws Throwable {
        Predicate<AssetStore.Asset> p = term();
        while ("and".equalsIgnoreCase(peek())) {
            _pos++;
            p = p.and(term());
        }
        return p;
    }

    private Predicate<AssetStore.Asset> term() throws Throwable {
        String t = next();
        if (t.equals("(")) {
            Predicate<AssetStore.Asset> p = or();
            expect(")");
            return p;
        }
        if (t.equalsIgnoreCase("asset")) {
            expect("has");
            expect("content");
            return a -> a.hasContent();
        }
        String field = t.toLowerCase();
        String op = next();
        if (!op.equals("=") && !(op.equals(">=") && field.equals("namespace"))) {
            throw invalid("operator '" + op + "' for " + field);
        }
        boolean ignoreCase = false;
        String v = next();
        if (v.equalsIgnoreCase("ignore-case")) {
            ignoreCase = true;
            expect("(");
            v = next();
            expect(")");
        }
        final String value = v.startsWith("'") ? v.substring(1) : v;
        final boolean ic = ignoreCase;
        switch (field) {
        case "namespace":
            final String ns = AssetStore.normalise(value);
            if (op.equals(">=")) {
                return a -> a.namespace.equals(ns) || a.namespace.startsWith(ns.equals("/") ? "/" : ns + "/");
            }
            return a -> a.namespace.equals(ns);
        case "name":
            return a -> a.name != null && (ic ? a.name.equalsIgnoreCase(value) : a.name.equals(value));
        case "type":
            return a -> a.type != null && (ic ? a.type.equalsIgnoreCase(value) : a.type.equals(value));
        case "id":
            try {
                final long id = Long.parseLong(value);
                return a -> a.id == id;
            } catch (NumberFormatException e) {
                throw invalid("id " + value);
            }
        default:
            throw invalid("field '" + t + "'");
        }
    }

}
