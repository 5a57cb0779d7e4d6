/*
 * Defines a configurable string data type. It checks length bounds, an optional regular expression
 * and optional dictionary membership, coerces letter case, and masks password values when printed.
 * Instances are configured by constructors or by constructFrom, which reads either a nested
 * restriction element or legacy attributes; saveRestrictions writes back the restriction form, and
 * restrictionDef and attributeDefs describe both forms. When a dictionary is named, constructFrom
 * registers the instance as a dictionary listener and destroyed removes it. Password display is
 * switched per thread through setShowPasswords, which toString consults.
 */
package arc.dtype;

import arc.dictionary.Dictionary;
import arc.dictionary.DictionaryRef;
import arc.exception.NotFoundException;
import arc.utils.ObjectUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringType extends DataType implements Dictionary.Listener, TextType {

    public static final int TYPE = TypeConstants.TYPE_STRING;

    /**
     * Text printed in place of a password value by toString unless the current thread has enabled
     * showing passwords.
     */
    public static final String PASSWORD_STRING_VALUE = "******";

    /**
     * Per-thread flag; an unset entry reads as false in showPasswords.
     */
    private static ThreadLocal<Boolean> SHOW_PASSWORDS = new ThreadLocal<Boolean>();

    /**
     * Case has no equals override, so comparisons with _case are by identity and only the four
     * constants below are recognised.
     */
    private static class Case {

        private String _name;

        public Case(String name) {
            _name = name;
        }

        public String name() {
            return _name;
        }
    }

    public static final Case CASE_MIXED = new Case("mixed");
    public static final Case CASE_UPPER = new Case("upper");
    public static final Case CASE_LOWER = new Case("lower");
    public static final Case CASE_TITLE = new Case("title");

    public static final StringType DEFAULT = new StringType();
    /**
     * Same defaults as DEFAULT but with an unbounded lines hint, set in the static block right
     * after construction.
     */
    public static final StringType MULTI_LINE_TEXT = new StringType();
    static {
        MULTI_LINE_TEXT.setLines(Integer.MAX_VALUE);
    }
    public static final StringType UPPER_CASE = new StringType(CASE_UPPER);
    public static final StringType LOWER_CASE = new StringType(CASE_LOWER);
    public static final StringType TITLE_CASE = new StringType(CASE_TITLE);

    /**
     * A minimum length of 0 makes valid accept null and the empty string, which DEFAULT (minimum
     * 1) rejects.
     */
    public static final StringType ALLOW_NULL = new StringType(0, Integer.MAX_VALUE);

    /**
     * A minimum length of 1 means the empty string and null are invalid; there is no maximum.
     */
    public StringType() {
        _minLen = 1;
        _maxLen = Integer.MAX_VALUE;
    }

    public StringType(Case c) {
        _minLen = 1;
        _maxLen = Integer.MAX_VALUE;
        _case = c;
    }

    /**
     * Only the upper bound is given; the minimum stays 1.
     */
    public StringType(int maxLen) {
        _minLen = 1;
        _maxLen = maxLen;
    }

    public StringType(int minLen, int maxLen) {
        _minLen = minLen;
        _maxLen = maxLen;
    }

    public StringType(int minLen, int maxLen, Case c) {
        _minLen = minLen;
        _maxLen = maxLen;
        _case = c;
    }

    public StringType(int maxLen, Pattern p) {
        _minLen = 1;
        _maxLen = maxLen;
        _pattern = p;
    }

    public StringType(int minLen, int maxLen, Pattern p) {
        _minLen = minLen;
        _maxLen = maxLen;
        _pattern = p;
    }

    public StringType(int minLen, int maxLen, Pattern p, String patternDescription) {
        _minLen = minLen;
        _maxLen = maxLen;
        _pattern = p;
        _patternDesc = patternDescription;
    }

    @Override
    public DictionaryRef dictionary() {
        return _dict;
    }

    @Override
    public boolean isSingleTokenType() {
        return false;
    }

    /**
     * The pattern description only counts when a pattern is set, and the definition path in
     * _context is not compared, so types built from different documents can still be equal.
     */
    public boolean equals(DataType dt) {

        if (!(super.equals(dt))) {
            return false;
        }

        StringType ot = (StringType) dt;

        if (_minLen != ot._minLen)
            return false;
        if (_maxLen != ot._maxLen)
            return false;
        if (_displayLen != ot._displayLen)
            return false;
        if (!(ObjectUtil.equals(_pattern, ot._pattern)))
            return false;
        if ((_pattern != null) && (!(StringUtil.equals(_patternDesc, ot._patternDesc))))
            return false;
        if (!(ObjectUtil.equals(_dict, ot._dict)))
            return false;
        if (_matchInDict != ot._matchInDict)
            return false;
        // Identity comparison of Case constants.
        if (!(_case.equals(ot._case)))
            return false;
        if (_isText != ot._isText)
            return false;
        if (_lines != ot._lines)
            return false;
        if (_password != ot._password)
            return false;

        return true;
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "string";
    }

    @Override
    public boolean isTextType() {
        return _isText;
    }

    /**
     * Reports the maximum length; for unbounded types this is Integer.MAX_VALUE.
     */
    public int length() {
        return _maxLen;
    }

    public int lines() {
        return _lines;
    }

    public void setLines(int lines) {
        _lines = lines;
    }

    /**
     * Builds a readable summary. For example, minimum 2 and maximum 10 with pattern description
     * "digits" gives "String[2..10]: digits", and minimum 1 with no maximum gives just "String".
     */
    public String validDefinition() {

        String vd;

        if (_maxLen == Integer.MAX_VALUE) {
            if (_minLen == 1) {
                vd = "String";
            } else {
                vd = "String[" + _minLen + "..infinity]";
            }
        } else {
            if (_minLen == 1) {
                vd = "String[" + _maxLen + "]";
            } else {
                vd = "String[" + _minLen + ".." + _maxLen + "]";
            }
        }

        if (_pattern != null) {
            // Without a description, the raw regular expression is shown instead.
            if (_patternDesc == null) {
                vd = vd + " matching regular expression: " + _pattern.pattern();
            } else {
                vd = vd + ": " + _patternDesc;
            }
        }

        if (_dict != null) {
            vd = vd + " containing words from the dictionary " + _dict.name();
        }

        return vd;
    }

    /**
     * Checks in order null, length, whole-string pattern match, then dictionary; with bounds 2..5,
     * "abc" passes but "a" and "abcdef" fail. Null is valid only when the minimum length is 0 or
     * less.
     */
    public boolean valid(String v) {

        if (v == null) {
            if (_minLen > 0)
                return false;
            return true;
        }

        if (v.length() < _minLen)
            return false;
        if (v.length() > _maxLen)
            return false;

        if (_pattern != null) {
            Matcher m = _pattern.matcher(v);
            // matches() requires the whole value to fit the pattern, not just a substring of it.
            if (!(m.matches()))
                return false;
        }

        // Only a dictionary in match mode validates; an auto-populated dictionary never rejects a
        // value.
        if ((_dict != null) && (_matchInDict)) {
            try {
                if (!(_dict.resolve().containsAll(new StringReader(v)))) {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any object becomes its toString form; no validation or case coercion happens here.
     */
    public Object value(Object v) throws Throwable {

        if (v == null) {
            return null;
        }

        return v.toString();
    }

    /**
     * Applies the configured case: "Hello" becomes "HELLO" for upper and "hello" for lower, and
     * mixed leaves it untouched.
     */
    public String computeValue(String v) throws Throwable {

        if (v == null) {
            return null;
        }

        if (_case.equals(CASE_MIXED)) {
        } else if (_case.equals(CASE_TITLE)) {
            v = StringUtil.capitalise(v);
        } else if (_case.equals(CASE_UPPER)) {
            v = v.toUpperCase();
        } else {
            v = v.toLowerCase();
        }

        return v;
    }

    public String[] attributes() {
        return null;
    }

    /**
     * Describes the nested restriction element that constructFrom reads and saveRestrictions
     * writes; text, lines and password carry explicit default values.
     */
    public XmlDocDefinition.Element restrictionDef() {

        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT,
                "String restriction.", 0, 1);

        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));

        XmlDocDefinition.Element de = new XmlDocDefinition.Element("dictionary", DEFAULT,
                "The name of a dictionary in which to resolve values.", 0, 1);
        de.add(new XmlDocDefinition.Attribute(
                "auto",
                BooleanType.DEFAULT,
                "If set to true, then this dictionary will be populated with indexed values. Defaults to false.",
                0));
        re.add(de);

        re.add(
                new XmlDocDefinition.Element(
                        "text",
                        BooleanType.DEFAULT,
                        "A string that is deemed to be 'text' is likely to contain words, and should be indexed as such. If not text, then not expected to contain words. Defaults to true.",
                        0, 1)).setDefaultValue("true");

        re.add(new XmlDocDefinition.Element("min-length", IntegerType.POSITIVE_ONE,
                "The minimum length of the string. By default has a value of 1.", 0, 1));

        re.add(new XmlDocDefinition.Element("max-length", IntegerType.POSITIVE_ONE,
                "The maximum length of the string. By default unbounded.", 0, 1));
        re.add(new XmlDocDefinition.Element(
                "display-length",
                IntegerType.POSITIVE_ONE,
                "A suggested length for widgets. Typically defaults to 10 but is client dependent.",
                0, 1));

        XmlDocDefinition.Element pe = re.add(new XmlDocDefinition.Element("pattern", DEFAULT,
                "A regular expression with which the value must comply.", 0, 1));
        pe.add(new XmlDocDefinition.Attribute("description", DEFAULT,
                "An optional (human friendly) explanation or example of the pattern.", 0));

        re.add(new XmlDocDefinition.Element(
                "case",
                new EnumerationType(new String[] { "mixed", "lower", "upper", "title" }),
                "Forces the string to upper, lower or title case - not for validation, but for coersion. Use a pattern for validation.",
                0, 1));

        re.add(
                new XmlDocDefinition.Element(
                        "lines",
                        IntegerType.POSITIVE_ONE,
                        "The number of lines. A value greater than one indicates multi-line text. Defaults to 1. This is typically a hint for presentation.",
                        0, 1)).setDefaultValue("1");

        re.add(
                new XmlDocDefinition.Element(
                        "password",
                        BooleanType.DEFAULT,
                        "If true, treat this string as a password (filter from logs etc.) Defaults to false.",
                        0, 1)).setDefaultValue("false");

        return re;
    }

    /**
     * Writes nothing when every setting is at its default, so a plain string type has no
     * restriction element. Otherwise only settings that differ from their defaults are written,
     * and constructFrom restores the rest because it applies the same defaults.
     */
    public void saveRestrictions(XmlWriter w) throws Throwable {

        if ((dictionary() == null) && (_minLen == 1) && (_maxLen == Integer.MAX_VALUE)
                && (_pattern == null) && (_case.equals(CASE_MIXED)) && (_isText)
                && (_lines == 1) && (_displayLen == 0) && (!_password)) {
            return;
        }

        w.push("restriction", new String[] { "base", typeName() });

        if (!_isText) {
            w.add("text", false);
        }

        if (dictionary() != null) {
            // auto is the inverse of _matchInDict, matching how constructFrom reads
            // dictionary/@auto.
            boolean auto;
            if (_matchInDict) {
                auto = false;
            } else {
                auto = true;
            }
            w.add("dictionary", new String[] { "auto", BooleanType.toString(auto) }, dictionary()
                    .name());
        }

        if (_minLen != 1) {
            w.add("min-length", _minLen);
        }

        if (_maxLen != Integer.MAX_VALUE) {
            w.add("max-length", _maxLen);
        }

        if (_displayLen != 0) {
            w.add("display-length", _displayLen);
        }

        if (_pattern != null) {
            w.add("pattern", new String[] { "description", _patternDesc }, _pattern.pattern());
        }

        if (!_case.equals(CASE_MIXED)) {
            w.add("case", _case.name());
        }

        if (_lines != 1) {
            w.add("lines", _lines);
        }

        if (_password) {
            w.add("password", true);
        }

        w.pop();
    }

    /**
     * Reads a nested restriction element if present, otherwise legacy attributes on e itself; in
     * the nested form each setting falls back to the matching legacy attribute. _context records
     * e's path for the message thrown by destroy.
     */
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {

        _context = e.path();

        String dname = null;
        boolean matchInDict = true;

        // Looks up the restriction child for this type's name, "string".
        XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {

            _isText = true;
            _minLen = e.intValue("@min-length", 1);
            // In the legacy form the maximum comes from the attribute "length", not "max-length".
            _maxLen = e.intValue("@length", Integer.MAX_VALUE);
            _displayLen = e.intValue("@display-length", 0);
            String ps = e.value("@pattern");
            if (ps == null) {
                _pattern = null;
            } else {
                _pattern = Pattern.compile(ps);
            }
            _case = CASE_MIXED;
            _lines = 1;
            _password = e.booleanValue("@password", false);

            // Dictionary name precedence is @dictionary (values must match), then
            // @dictionary-auto, then the defaults' auto dictionary; either of the last two clears
            // matchInDict, so values are not validated against that dictionary.
            dname = e.value("@dictionary");
            if (dname == null) {
                dname = e.value("@dictionary-auto");
                if ((dname == null) && (defaults != null)) {
                    dname = defaults.dictionaryAuto;
                    matchInDict = false;
                }
                if (dname != null) {
                    matchInDict = false;
                }
            }

        } else {

            _isText = re.booleanValue("text", true);
            _minLen = re.intValue("min-length", e.intValue("@min-length", 1));
            _maxLen = re.intValue("max-length", e.intValue("@length", Integer.MAX_VALUE));
            _displayLen = re.intValue("display-length", e.intValue("@display-length", 0));
            String ps = re.stringValue("pattern", e.value("@pattern"));
            if (ps == null) {
                _pattern = null;
            } else {
                _pattern = Pattern.compile(ps);
                _patternDesc = re.value("pattern/@description");
            }

            // Unknown case names fall through to title case rather than failing.
            String cname = re.stringValue("case", CASE_MIXED.name());
            if (cname.equals(CASE_MIXED.name())) {
                _case = CASE_MIXED;
            } else if (cname.equals(CASE_UPPER.name())) {
                _case = CASE_UPPER;
            } else if (cname.equals(CASE_LOWER.name())) {
                _case = CASE_LOWER;
            } else {
                _case = CASE_TITLE;
            }

            _lines = re.intValue("lines", 1);

            dname = re.stringValue("dictionary");
            if (dname == null) {
                dname = e.value("@dictionary");
                if (dname == null) {
                    dname = e.value("@dictionary-auto");
                    if ((dname == null) && (defaults != null)) {
                        dname = defaults.dictionaryAuto;
                        matchInDict = false;
                    }
                    if (dname != null) {
                        matchInDict = false;
                    }
                }
            } else {
                // An explicit dictionary element validates values unless its auto attribute is
                // true.
                matchInDict = !re.booleanValue("dictionary/@auto", false);
            }

            _password = re.booleanValue("password", false);
        }

        // Checked after either form is read, so min-length 5 with max-length 3 fails construction.
        if (_minLen > _maxLen) {
            throw new Exception(
                    "Attempt to define a String type with the minimum length greater than the maximum length");
        }

        // Registers this type as a listener on the named dictionary; a NotFoundException is
        // ignored, leaving the reference and match mode in place without a listener.
        if (dname != null) {
            _dict = new DictionaryRef(dname);
            try {
                _dict.resolve().addListener(this);
            } catch (NotFoundException nfe) {
            }
            _matchInDict = matchInDict;
        }
    }

    /**
     * Password values print as PASSWORD_STRING_VALUE unless the calling thread has called
     * setShowPasswords(true).
     */
    public String toString(Object o) throws Throwable {
        if (_password) {
            if (showPasswords()) {
                return o.toString();
            }
            return PASSWORD_STRING_VALUE;
        }
        return o.toString();
    }

    public DataType newInstance() {
        return new StringType();
    }

    public DataType singleValueType() {
        return LongType.DEFAULT;
    }

    /**
     * Lists the legacy attributes that constructFrom reads when no restriction element exists;
     * here "length" is the maximum length.
     */
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {

        List<XmlDocDefinition.Attribute> attrs = new ArrayList<XmlDocDefinition.Attribute>(6);

        attrs.add(new XmlDocDefinition.Attribute(
                "min-length",
                new IntegerType(0, Integer.MAX_VALUE),
                "For strings, is the minimum length of the string. If not specified, defaults to 1.",
                0));
        attrs.add(new XmlDocDefinition.Attribute(
                "display-length",
                new IntegerType(0, Integer.MAX_VALUE),
                "For strings, a suggested length for widgets. Typically defaults to 10 but is client dependent.",
                0));
        attrs.add(new XmlDocDefinition.Attribute(
                "length",
                new IntegerType(1, Integer.MAX_VALUE),
                "For strings, is the maximum length of the string. If not specified, defaults to max. integer.",
                0));
        attrs.add(new XmlDocDefinition.Attribute(
                "pattern",
                StringType.DEFAULT,
                "For strings, defines a regular expression that the string must conform. If not specified, an arbitrary pattern is used, equivalent to: '[^]+?'.",
                0));
        attrs.add(new XmlDocDefinition.Attribute(
                "dictionary",
                new StringType(256),
                "For strings, if set, requires the value(s) exist in the specified dictionary.", 0));
        attrs.add(new XmlDocDefinition.Attribute(
                "dictionary-auto",
                new StringType(256),
                "For strings, if set, uses this dictionary to store (automatically populated) values found in the string.",
                0));
        attrs.add(new XmlDocDefinition.Attribute(
                "password",
                BooleanType.DEFAULT,
                "If true, treat this string as a password (filter from logs etc.) Defaults to false.",
                0));

        return attrs;
    }

    public void destroyed() {

        // Unregisters from the dictionary only if the reference has already been resolved; any
        // error during removal is ignored.
        if ((_dict != null) && (_dict.resolved())) {
            try {
                _dict.resolve().removeListener(this);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Part of the Dictionary.Listener mechanism.
     */
    public void destroy(Dictionary d) throws Throwable {
        // Always throws, naming the definition path that constructFrom recorded in _context.
        throw new Exception("The dictionary " + d.name()
                + " is used by a data type reference for document definition: " + _context);
    }

    public void destroyed(Dictionary dictionary) {
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return String.class;
    }

    public boolean isPassword() {
        return _password;
    }

    /**
     * Reads this thread's flag; threads that never set it see false.
     */
    public static boolean showPasswords() {
        Boolean sp = SHOW_PASSWORDS.get();
        if (sp == null) {
            return false;
        }
        return sp.booleanValue();
    }

    /**
     * Clearing removes the entry instead of storing false, which reads the same in showPasswords.
     */
    public static void setShowPasswords(boolean show) {
        if (show) {
            SHOW_PASSWORDS.set(show);
        } else {
            SHOW_PASSWORDS.remove();
        }
    }

    /**
     * Path of the element this type was built from; it stays null for types made by constructors.
     */
    private String _context;

    private int _maxLen;

    private int _minLen;

    private Pattern _pattern = null;

    private String _patternDesc = null;

    /**
     * A value of 0 means no display length was given.
     */
    private int _displayLen;

    /**
     * Presentation hint; values above 1 mean multi-line text.
     */
    private int _lines = 1;

    private boolean _isText = true;

    private DictionaryRef _dict = null;

    /**
     * True when the dictionary validates values; false when it is only auto-populated or when no
     * dictionary is set.
     */
    private boolean _matchInDict = false;

    private Case _case = StringType.CASE_MIXED;

    private boolean _password = false;
}
