package arc.dtype;

/**
 * A type for representation an identifier (ID).  By default an identifier is a string
 * beginning with a letter of underscore and thereafter containing any number of
 * alphanumerics and any of ( _ - . ). This pattern can be extended to include
 * additional characters. The type can also be configured with an XML namespace
 * prefix prior to the identifieer.
 */
public class IdentifierType extends DataType {

    public final static IdentifierType DEFAULT = new IdentifierType();
    /**
     * Namespace-qualified identifiers are allowed, with the default length bounds of 1 and
     * unbounded.
     */
    public final static IdentifierType DEFAULT_WITH_NAMESPACE = new IdentifierType(true, Integer.MAX_VALUE);

    public static final int TYPE = 9;

    public static final String PATTERN_DESCRIPTION = "[a-z,A-Z,_] followed by any number of [a-z,A-Z,0-9,_,-,.]";

    private boolean _ns;
    private int _minLen;
    private int _maxLen;
    private char[] _extras;

    /**
     * An IdentifierType with no namespace and no restrictions on the length.
     */
    public IdentifierType() {
        // The bounds 1 and Integer.MAX_VALUE count as "no restriction". saveRestrictions writes
        // nothing for them, and constructFrom falls back to them.
        _minLen = 1;
        _maxLen = Integer.MAX_VALUE;
        _extras = null;
    }
    /**
     * Constrains the type to strings with no more than maxLen number of characters.
     */
    public IdentifierType(int maxLen) {
        this(false, 1, maxLen);
    }

    public IdentifierType(int minLength, int maxLen) {
        this(false, minLength, maxLen);
    }

    /**
     * Constrains the type to strings with no more than maxLen number of characters.
     * The type would support an '<i>ns</i>:id' namespace qualified ID if ns is set
     * to true.
     */
    public IdentifierType(boolean ns, int maxLen) {
        this(ns, 1, maxLen);
    }

    public IdentifierType(boolean ns, int minLength, int maxLength) {
        this(ns, minLength, maxLength, null);
    }

    public IdentifierType(boolean ns, int minLength, int maxLength, char[] extras) {
        _ns = ns;
        _minLen = minLength;
        _maxLen = maxLength;
        _extras = extras;
    }

    public boolean equals(DataType dt) {

        if (!super.equals(dt)) return false;

        // The cast assumes dt is an IdentifierType once super.equals has passed.
        IdentifierType it = (IdentifierType) dt;

        if (_ns != it._ns) return false;
        if (_minLen != it._minLen) return false;
        if (_maxLen != it._maxLen) return false;
        if (!arc.utils.ObjectUtil.equals(_extras, it._extras)) return false;

        return true;
    }

    /**
     * Return the maximum length of the identifier.
     */
    public int length() {
        return _maxLen;
    }

    public String[] attributes() {
        return null;
    }

    public arc.xml.XmlDocDefinition.Element restrictionDef() {
        arc.xml.XmlDocDefinition.Element re = new arc.xml.XmlDocDefinition.Element(
                "restriction",
                XmlDocType.DEFAULT,
                "String restriction.", 0, 1
        );
        re.add(new arc.xml.XmlDocDefinition.Attribute(
                "base", new ConstantType(this.typeName()), null,
                1
        ));
        re.add(new arc.xml.XmlDocDefinition.Element(
                "min-length",
                IntegerType.POSITIVE_ONE,
                "The minimum length of the identifier. By default has a value of 1.",
                0, 1
        ));
        re.add(new arc.xml.XmlDocDefinition.Element(
                "max-length",
                IntegerType.POSITIVE_ONE,
                "The maximum length of the identifier. By default unbounded.",
                0, 1
        ));
        return re;
    }

    public void saveRestrictions(arc.xml.XmlWriter w) throws Throwable {
        // When both bounds are at their defaults, no restriction element is written. constructFrom
        // then restores those same defaults.
        if ((_minLen == 1) && (_maxLen == Integer.MAX_VALUE)) {
            return;
        }
        w.push("restriction", new String[]{"base", this.typeName()});
        if (_minLen != 1) {
            w.add("min-length", _minLen);
        }
        if (_maxLen != Integer.MAX_VALUE) {
            w.add("max-length", _maxLen);
        }
        w.pop();
    }

    public void constructFrom(
            arc.xml.XmlDoc.Element e,
            arc.xml.XmlDocDefinition.Defaults defaults
    ) throws Throwable {
        // A missing element falls back to the same defaults that saveRestrictions leaves out, so
        // save and load round-trip.
        _minLen = e.intValue(xpath(name(), "min-length"), 1);
        _maxLen = e.intValue(xpath(name(), "max-length"), Integer.MAX_VALUE);
    }

    public DataType newInstance() {
        return new IdentifierType(_ns, _minLen, _maxLen, _extras);
    }

    public DataType singleValueType() {
        return this;
    }

    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return IdentifierType.name();
    }

    public static String name() {
        return "identifier";
    }

    public boolean valid(String v) {

        if (v == null) {
            return false;
        }
        if (v.length() < _minLen || v.length() > _maxLen) {
            return false;
        }
        // First char must be a letter, an underscore or one of the extras
        boolean foundNsSep = false;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            // The first character always goes through the leading-character test, so a leading ':'
            // or digit is rejected even when _ns is set.
            if (i == 0) {
                if (!isValidLeadingCharacter(ch, _extras)) {
                    return false;
                }
            } else if (ch == ':') {
                if (!_ns) {
                    return false; // No namespace separator allowed
                }
                if (foundNsSep) {
                    return false; // Can only have one separator
                }
                foundNsSep = true;
            } else {
                if (!isValid(v.charAt(i), _extras)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidLeadingCharacter(char ch, char[] extras) {
        // Character.isLetter accepts any Unicode letter, not only a-z and A-Z. Extras are also
        // accepted in the leading position.
        if (Character.isLetter(ch) || ch == '_') {
            return true;
        }
        if (extras != null) {
            for (char cc : extras) {
                if (cc == ch) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks to see if the character is allowed in an identifier.
     * The value should match: [-_.a-zA-Z0-9]
     */
    public static boolean isValid(char ch) {
        return IdentifierType.isValid(ch, null);
    }

    /**
     * Checks to see if the character is allowed in an identifier.
     * The value should match: [-_.a-zA-Z0-9]
     * NOTE: extras is null by default.
     */
    public static boolean isValid(char ch, char[] extras) {
        // Character.isLetterOrDigit accepts any Unicode letter or digit. The same extras list used
        // for the leading character applies here.
        if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
            return true;
        }
        if (extras != null) {
            for (char cc : extras) {
                if (cc == ch) {
                    return true;
                }
            }
        }
        return false;
    }

    public String validDefinition() {
        String def;
        // Only _ns and _maxLen shape this text. An unbounded maximum omits the "up to" clause.
        if (_ns) {
            def = "a namespace qualfied identifier - namespace separated by ':' is optional (e.g. ns:id)";
        } else {
            def = "an identifier";
        }
        if (_maxLen == Integer.MAX_VALUE) {
            return def + " that can include the following characters: " + PATTERN_DESCRIPTION;
        } else {
            return def + " (up to " + _maxLen + " characters) that can include the following characters: " + PATTERN_DESCRIPTION;
        }
    }

    public Object value(Object v) throws Throwable {
        return v;
    }

    public java.util.Collection<arc.xml.XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    /**
     * Identifiers are indexed as plain strings.
     */
    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }

    public Class nativeObjectType() {
        return null;
    }
}
