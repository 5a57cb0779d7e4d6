/*
 * Declares a single-token text type whose values are plain strings, accepted as they are unless a
 * dictionary reference is held, in which case a value must be a term of the resolved dictionary.
 * The restriction schema, saveRestrictions and validDefinition each describe that optional
 * dictionary, while valid and value leave the text unchanged apart from that check.
 */
package arc.dtype;

/**
 * Used to declare keywords - text strings that are treated as a single token,
 * optionally resolved in a dictionary.
 *
 */
public class KeywordType extends DataType implements TextType {

    public static final int TYPE = 17;
    public static final KeywordType DEFAULT = new KeywordType();

    /**
     * Optional dictionary for validation; null means any non-null string is a valid keyword. Only
     * the initializer assigns it here, so instances made by these constructors, newInstance or
     * constructFrom carry none.
     */
    private arc.dictionary.DictionaryRef _dict = null;

    public KeywordType() {
    }

    /**
     * Adds no fields of its own to the comparison, so the dictionary reference plays no part in
     * equality and the result is whatever DataType.equals decides.
     */
    public boolean equals(DataType dt) {

        if (!super.equals(dt)) return false;

        return true;
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return KeywordType.name();
    }

    public static String name() {
        return "keyword";
    }

    public arc.dictionary.DictionaryRef dictionary() {
        return _dict;
    }

    public boolean isSingleTokenType() {
        return true;
    }

    public boolean isTextType() {
        return true;
    }

    public String validDefinition() {
        String defn;
        if (_dict == null) {
            defn = "a keyword";
        } else {
            defn = "a term contained in the dictionary " + _dict.name();
        }
        return defn;
    }

    public boolean valid(String v) {

        if (v == null) {
            return false;
        }
        // Dictionary check
        if (_dict != null) {
            // The dictionary is resolved on every call, and a failure to resolve or look up is
            // reported as invalid rather than thrown.
            try {
                if (!_dict.resolve().contains(v)) {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    public Object value(Object v) throws Throwable {
        return v;
    }

    public String[] attributes() {
        return null;
    }

    public arc.xml.XmlDocDefinition.Element restrictionDef() {
        arc.xml.XmlDocDefinition.Element re = new arc.xml.XmlDocDefinition.Element(
                "restriction",
                XmlDocType.DEFAULT,
                "Keyword restriction.", 0, 1
        );
        re.add(new arc.xml.XmlDocDefinition.Attribute(
                "base", new ConstantType(this.typeName()), null,
                1
        ));
        re.add(new arc.xml.XmlDocDefinition.Element(
                "dictionary",
                StringType.DEFAULT,
                "The name of a dictionary in which to resolve values.", 0, 1
        ));
        return re;
    }

    public void saveRestrictions(arc.xml.XmlWriter w) throws Throwable {
        // Unlike the identifier and integer types, which write nothing for default restrictions, a
        // restriction element with its base attribute is written even when there is no dictionary.
        w.push("restriction", new String[]{"base", this.typeName()});
        if (dictionary() != null) {
            w.add("dictionary", dictionary());
        }
        w.pop();
    }

    public void constructFrom(
            arc.xml.XmlDoc.Element e,
            arc.xml.XmlDocDefinition.Defaults defaults
    ) throws Throwable {
    }

    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public DataType newInstance() {
        return new KeywordType();
    }

    public DataType singleValueType() {
        return LongType.DEFAULT;
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return null;
    }
}
