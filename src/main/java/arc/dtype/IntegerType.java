package arc.dtype;

/**
 * Represents a 32-bit signed (base 2) integer value (values [-2147483648, 2147483647]).
 *
 */
public class IntegerType extends DataType {

    public static final String SYMBOLIC_MIN = "-infinity";

    public static final String SYMBOLIC_MAX = "infinity";

    /**
     * A (base 10) integer.
     */
    public static final IntegerType DEFAULT = new IntegerType();

    /**
     * A positive (base 10) integer.
     */
    public static final IntegerType POSITIVE = new IntegerType(0, Integer.MAX_VALUE);

    /**
     * A positive (base 10) integer with a minimum value of 1.
     */
    public static final IntegerType POSITIVE_ONE = new IntegerType(1, Integer.MAX_VALUE);

    /**
     * A negative (base 10) integer.
     */
    public static final IntegerType NEGATIVE = new IntegerType(Integer.MIN_VALUE, -1);

    public static final int TYPE = 10;

    /**
     * Both bounds are inclusive. Integer.MIN_VALUE and Integer.MAX_VALUE double as "-infinity" and
     * "infinity" when read or written.
     */
    private int _min;
    private int _max;
    private int _radix;

    /**
     * An Integer base 10 with no restrictions on the range.
     */
    public IntegerType() {
        _min = Integer.MIN_VALUE;
        _max = Integer.MAX_VALUE;
        _radix = 10;
    }

    /**
     * Constrains the type to a range bounded by min and max. Values outside of this range will not be
     * considered valid values.
     */
    public IntegerType(int min, int max) {
        _min = min;
        _max = max;
        _radix = 10;
    }

    /**
     * Constrains the type to a range (min,max) but with values of the range represented
     * using the specified base/radix.
     */
    public IntegerType(int min, int max, int radix) {
        _min = min;
        _max = max;
        _radix = radix;
    }

    public boolean equals(DataType dt) {

        if (!super.equals(dt)) return false;

        IntegerType it = (IntegerType) dt;

        if (_min != it._min) return false;
        if (_max != it._max) return false;
        if (_radix != it._radix) return false;

        return true;
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return IntegerType.name();
    }

    public static String name() {
        return "integer";
    }

    public boolean isNumberType() {
        return true;
    }

    public boolean valid(String v) {

        if (v == null) {
            return false;
        }
        int i;
        try {
            // A symbolic bound parses to MIN_VALUE or MAX_VALUE. So "infinity" passes any range
            // whose maximum is MAX_VALUE. Any parse failure, including overflow, makes the value
            // invalid.
            i = IntegerType.intValue(v, 0, _radix);
        } catch (Throwable ex) {
            return false;
        }
        if ((i < _min) || (i > _max)) {
            return false;
        }
        return true;
    }

    public Object value(Object v) throws Throwable {
        if (v instanceof Integer) return v;
        // A non-Integer is converted through toString, a Number in base 10 and text in _radix. A
        // value that cannot be parsed throws.
        if (v instanceof Number) return new Integer(IntegerType.intValue(v.toString()));
        return new Integer(IntegerType.intValue(v.toString(), 0, _radix));
    }

    public String validDefinition() {
        return "Integer number (base " + _radix + ") in the range "
               + "[" + IntegerType.toString(_min, _radix)
               + "," + IntegerType.toString(_max, _radix)
               + "]";
    }

    public String[] attributes() {
        return null;
    }

    public arc.xml.XmlDocDefinition.Element restrictionDef() {
        arc.xml.XmlDocDefinition.Element re = new arc.xml.XmlDocDefinition.Element(
                "restriction",
                XmlDocType.DEFAULT,
                "Integer restriction.", 0, 1
        );
        re.add(new arc.xml.XmlDocDefinition.Attribute(
                "base", new ConstantType(this.typeName()), null,
                1
        ));
        // A radix below 2 is rejected by this element's own type.
        re.add(new arc.xml.XmlDocDefinition.Element(
                "radix",
                new IntegerType(2, Integer.MAX_VALUE),
                "The base/radix of the number. Defaults to 10.", 0, 1
        ));
        re.add(new arc.xml.XmlDocDefinition.Element(
                "minimum",
                DEFAULT,
                "The minimum value. Defaults to " + SYMBOLIC_MIN + ".", 0, 1
        ));
        re.add(new arc.xml.XmlDocDefinition.Element(
                "maximum",
                DEFAULT,
                "The maximum value. Defaults to " + SYMBOLIC_MAX + ".", 0, 1
        ));
        return re;
    }

    public void saveRestrictions(arc.xml.XmlWriter w) throws Throwable {
        // Nothing is written for base 10 with full range, which matches the defaults in
        // constructFrom.
        if ((_radix == 10) && (_min == Integer.MIN_VALUE) && (_max == Integer.MAX_VALUE)) return;
        w.push("restriction", new String[]{"base", this.typeName()});
        if (_radix != 10) w.add("radix", _radix);
        if (_min != Integer.MIN_VALUE) {
            // Bounds are written in _radix, and the extremes are written symbolically. For
            // example, min 255 with radix 16 is written as "FF".
            w.add("minimum", IntegerType.toString(_min, _radix));
        }
        if (_max != Integer.MAX_VALUE) {
            w.add("maximum", IntegerType.toString(_max, _radix));
        }
        w.pop();
    }

    public void constructFrom(
            arc.xml.XmlDoc.Element e,
            arc.xml.XmlDocDefinition.Defaults defaults
    ) throws Throwable {
        // Without a restriction element, the @min and @max attributes are read in base 10.
        arc.xml.XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {
            _radix = 10;
            _min = e.intValue("@min", Integer.MIN_VALUE, _radix);
            _max = e.intValue("@max", Integer.MAX_VALUE, _radix);
        } else {
            // Radix is read first so that the @min and @max fallbacks below are parsed in that
            // base.
            _radix = re.intValue("radix", 10);
            _min = re.intValue("minimum", e.intValue("@min", Integer.MIN_VALUE, _radix), _radix);
            _max = re.intValue("maximum", e.intValue("@max", Integer.MAX_VALUE, _radix), _radix);
        }
    }

    /**
     * Handles a value that is either a (base 10) integer or the symbolic
     * representation for either "-infinity" (IntegerType.SYMBOLIC_MIN) or
     * "infinity" (IntegerType.SYMBOLIC_MAX).
     */
    public static int intValue(String v) throws Throwable {
        // Null throws here, unlike the defaulted overloads. The text is trimmed, and the symbols
        // match case-insensitively. For example, " Infinity " gives Integer.MAX_VALUE.
        if (v == null) {
            throw new Exception("Null value cannot be converted to an integer.");
        }
        v = v.trim();

        if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
            return Integer.MIN_VALUE;
        }
        if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
            return Integer.MAX_VALUE;
        }
        return Integer.parseInt(v);
    }

    /**
     * Handles a value that is either a (base 10) integer or the symbolic
     * representation for either "-infinity" (IntegerType.SYMBOLIC_MIN) or
     * "infinity" (IntegerType.SYMBOLIC_MAX) or null.  In the case of null,
     * the default value is returned.
     */
    public static int intValue(String v, int defaultValue) throws Throwable {
        return IntegerType.intValue(v, defaultValue, 10);
    }

    /**
     * Handles a value that is either an integer or the symbolic
     * representation for either "-infinity" (IntegerType.SYMBOLIC_MIN) or
     * "infinity" (IntegerType.SYMBOLIC_MAX) or null.  In the case of null,
     * the default value is returned.
     */
    public static int intValue(String v, int defaultValue, int radix) throws Throwable {
        // Only null yields the default. An empty or malformed string throws an Exception that
        // quotes the trimmed text.
        if (v == null) return defaultValue;

        v = v.trim();

        if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
            return Integer.MIN_VALUE;
        }
        if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(v, radix);
        } catch (Throwable t) {
            throw new Exception("Cannot convert \"" + v + "\" to integer");
        }
    }

    public String toString(Object o) throws Throwable {
        if (o instanceof String) {
            return (String) o;
        }
        // Strings pass through unchanged. Any other object must be a Number, or the cast throws.
        java.lang.Number v = (Number) o;
        return IntegerType.toString(v.intValue(), _radix);
    }

    public static String toString(int v) {
        return IntegerType.toString(v, 10);
    }

    public static String toString(int v, int radix) {
        // Extremes are returned as symbols so that intValue reads them back exactly. Non-decimal
        // digits are upper-cased, so -255 in radix 16 becomes "-FF".
        if (v == Integer.MIN_VALUE) return SYMBOLIC_MIN;
        if (v == Integer.MAX_VALUE) return SYMBOLIC_MAX;
        String s = Integer.toString(v, radix);
        if (radix != 10) s = s.toUpperCase();
        return s;
    }

    public DataType newInstance() {
        return new IntegerType();
    }

    public DataType singleValueType() {
        return DEFAULT;
    }

    public String convertToNumber(String v) throws Throwable {
        // Null converts to "0". The result is always decimal, so "ff" with radix 16 gives "255".
        return String.valueOf(IntegerType.intValue(v, 0, _radix));
    }

    public java.util.Collection<arc.xml.XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    public int requiredNumberOfDigits() {
        // Math.abs(Integer.MIN_VALUE) stays negative, so that bound is replaced by MAX_VALUE. The
        // sign is not counted. For example, range [-500, 42] needs 3 digits, an unbounded range
        // needs 10, and [0, 0] gives 0.
        int absMin = (_min == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(_min));
        int absMax = (_max == Integer.MIN_VALUE ? Integer.MAX_VALUE : Math.abs(_max));
        if (absMin > absMax) absMax = absMin;
        int n = 0;
        while (absMax > 0) {
            absMax = absMax / 10;
            n++;
        }
        return n;

    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return Integer.class;
    }
}
