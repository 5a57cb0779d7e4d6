/*
 * Defines a data type for 64-bit floating point values with an inclusive minimum and maximum, plus
 * optional symbolic values that map names to numbers or ranges. Text becomes a number through
 * doubleValue, which also accepts "infinity" and "-infinity". Both valid and value rely on it, and
 * toString(double) writes those two infinities back under the same names. The bounds and symbolic
 * set are written by saveRestrictions as a restriction element and read back by constructFrom,
 * which also understands older min and max attributes. One shared DecimalFormat formats output and
 * is guarded by a lock because it keeps internal state.
 */
package arc.dtype;

import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

/**
 * Double precision floating point number type. In XML this type modifies the 'double' base type.
 */
public class DoubleType extends DataType {
    public static final String SYMBOLIC_MIN = "-infinity";

    public static final String SYMBOLIC_MAX = "infinity";

    /**
     * Unbounded instance; restrictionDef uses it as the type of the minimum, maximum and symbolic
     * elements.
     */
    public static final DoubleType DEFAULT = new DoubleType();

    /**
     * Accepts zero and any larger value, up to and including positive infinity.
     */
    public static final DoubleType POSITIVE = new DoubleType(0.0, Double.POSITIVE_INFINITY);

    public static final int TYPE = 8;

    /**
     * Inclusive bounds, where an infinity means no limit; saveRestrictions omits any bound that is
     * infinite.
     */
    private double _min, _max;

    /**
     * Optional named values that are checked before numeric parsing; null means there are none.
     */
    private SymbolicValues<Double> _sym = null;

    /**
     * Plain notation with no exponent and no grouping, dropping trailing zeros: 3.0 formats as "3"
     * and 2.50 as "2.5". It is shared by every caller, so access to it is synchronized.
     */
    private static DecimalFormat _format = new DecimalFormat(
            "0.##################################################################");

    public DoubleType() {
        _min = Double.NEGATIVE_INFINITY;
        _max = Double.POSITIVE_INFINITY;
    }

    public DoubleType(double min, double max) {
        _min = min;
        _max = max;
    }

    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt)) {
            return false;
        }
        DoubleType ft = (DoubleType) dt;
        // Bounds are compared exactly, so [0, 10] and [0, 10.0000001] are different types.
        if (_min != ft._min) {
            return false;
        }
        if (_max != ft._max) {
            return false;
        }
        if (!SymbolicValues.equals(_sym, ft._sym)) {
            return false;
        }
        return true;
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public String typeName() {
        return name();
    }

    public static String name() {
        return "double";
    }

    @Override
    public boolean isNumberType() {
        return true;
    }

    @Override
    public boolean valid(String v) {
        if (v == null) {
            return false;
        }

        // If the value passes the symbolic values, but does NOT parse to a Double, we report it as valid!
        if (_sym != null && _sym.matches(v)) {
            return true;
        }

        double f;
        try {
            f = doubleValue(v);
        }
        catch (Throwable ex) {
            return false;
        }
        // Both bounds are inclusive: with [0, 1], "1" is valid and "1.5" is not.
        if (f < _min || f > _max) {
            return false;
        }

        return true;
    }

    @Override
    public Object value(final Object v) throws Throwable {

        // An existing Double passes through without any range check.
        if (v instanceof Double) {
            return v;
        }

        // Symbolic names are tried first, so a name takes priority over any numeric reading of the
        // same text.
        if (_sym != null) {
            Object o = _sym.value(v.toString());
            if (o != null) {
                return o;
            }
        }

        // If we get to here, then the value is not a symbolic number.
        String vs = v.toString();

        // Range text is split by Range.parse and each endpoint goes through doubleValue, so
        // endpoints may be written as "infinity" or "-infinity".
        if (Range.isRange(vs)) {
            return Range.parse(vs, new Range.ValueParser<Double>() {

                @Override
                public Double parse(String vs) throws Throwable {
                    return DoubleType.doubleValue(vs);
                }
            });
        }

        // doubleValue throws on null or unparsable text; the catch rewrites the message to list
        // the accepted symbolic names when there are any.
        try {
            return new Double(doubleValue(vs));
        }
        catch (Throwable t) {
            if (_sym != null) {
                List<String> values = _sym.symbolicValues();
                throw new Exception("Cannot convert \"" + v
                        + "\" to double precision floating point number, or any of the following symbolic values: "
                        + StringUtil.toString(values));
            }
            else {
                throw t;
            }
        }
    }

    /**
     * Convert a value to a Double.
     * 
     * @param v
     *            The string to convert.
     * @return The double.
     * @throws Throwable
     *             On conversion error.
     */
    public static Double parse(String v) throws Throwable {
        return Double.valueOf(v);
    }

    /**
     * Returns the raw IEEE 754 bit pattern, not a rounded integer: "1.0" yields
     * 0x3FF0000000000000.
     */
    public static long convertToLong(String v) throws Throwable {
        return Double.doubleToLongBits(Double.valueOf(v));
    }

    @Override
    public String validDefinition() {
        // String concatenation prints infinite bounds the way Java does, so DEFAULT gives
        // "[-Infinity,Infinity]".
        return "A double-precision 64-bit IEEE 754 floating point number in the range [" + _min + "," + _max + "]";
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT,
                "Double precision point number restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("minimum", DoubleType.DEFAULT, "The minimum value. Defaults to -infinity.", 0, 1));
        re.add(new XmlDocDefinition.Element("maximum", DoubleType.DEFAULT, "The maximum value. Defaults to infinity.", 0, 1));
        addSymbolicDefn(re, DoubleType.DEFAULT);
        return re;
    }

    @Override
    public void saveRestrictions(XmlWriter w) throws Throwable {
        // An unbounded type without symbolic values writes no restriction element at all.
        if (_min == Double.NEGATIVE_INFINITY && _max == Double.POSITIVE_INFINITY && _sym == null)
            return;
        w.push("restriction", new String[] { "base", typeName() });
        // Only finite bounds are written. constructFrom falls back to the infinities when an
        // element is absent, so reading the output back gives the same range.
        if (_min != Double.NEGATIVE_INFINITY) {
            w.add("minimum", toString(_min));
        }
        if (_max != Double.POSITIVE_INFINITY) {
            w.add("maximum", toString(_max));
        }
        if (_sym != null) {
            _sym.save(w);
        }
        w.pop();
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // Looks for a restriction element named for this type; when it is absent, only the older
        // min and max attributes on e are read.
        XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {
            /*
             * Legacy style
             */
            _min = e.doubleValue("@min", Double.NEGATIVE_INFINITY);
            _max = e.doubleValue("@max", Double.POSITIVE_INFINITY);
        }
        else {
            // In the newer form the minimum and maximum elements win, and the attributes act as
            // defaults for whichever element is missing.
            _min = re.doubleValue("minimum", e.doubleValue("@min", Double.NEGATIVE_INFINITY));
            _max = re.doubleValue("maximum", e.doubleValue("@max", Double.POSITIVE_INFINITY));
        }
        _sym = SymbolicValues.restoreFrom(re, DoubleType.DEFAULT);
    }

    @Override
    public String toString(Object o) throws Throwable {
        if (o instanceof String) {
            // Must be output of a symbolic value in value()
            return (String) o;
        }
        if (o instanceof Range) {
            if (_sym == null) {
                return o.toString();
            }
            // A range that matches a symbolic entry is written under that name rather than as its
            // endpoints.
            String sv = _sym.symbolicValue((Range) o);
            if (sv != null) {
                /*
                 * A symbolic value for the range
                 */
                return sv;
            }
            return o.toString();
        }
        // Anything else must be a Double; any other type causes a ClassCastException here.
        Double v = (Double) o;
        return toString(v.doubleValue());
    }

    public static String toString(double v) {
        if (v == Double.NEGATIVE_INFINITY) {
            return SYMBOLIC_MIN;
        }
        if (v == Double.POSITIVE_INFINITY) {
            return SYMBOLIC_MAX;
        }
        // DecimalFormat keeps mutable state, so concurrent calls must share this lock.
        synchronized (_format) {
            return _format.format(v);
        }
    }

    @Override
    public DataType newInstance() {
        return new DoubleType();
    }

    @Override
    public DataType singleValueType() {
        return DEFAULT;
    }

    @Override
    public String convertToNumber(String v) throws Throwable {
        return String.valueOf(doubleValue(v));
    }

    /**
     * Convert a value to a double. Throw an exception if cannot.
     * 
     * @param v
     *            The value. Can be null.
     * @return The double value.
     * @throws Throwable
     */
    public static double doubleValue(String v) throws Throwable {
        if (v == null) {
            throw new Exception("Null value cannot be converted to a floating point number.");
        }
        // Leading and trailing spaces are removed, and the infinity names match in any case: "
        // INFINITY " returns positive infinity.
        v = v.trim();
        if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
            return Double.NEGATIVE_INFINITY;
        }
        if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
            return Double.POSITIVE_INFINITY;
        }
        try {
            // Other text, including Java forms such as "1e3", goes to Double.parseDouble; a parse
            // failure is replaced by an Exception naming the trimmed input.
            return Double.parseDouble(v);
        }
        catch (Throwable t) {
            throw new Exception("Cannot convert \"" + v + "\" to double precision floating point number");
        }
    }

    /**
     * Convert a value to a double. Return defaultValue if the value is null.
     * 
     * @param v
     *            The value. Can be null.
     * @param defaultValue
     *            Value to return if the value is null.
     * @return The double value.
     * @throws Throwable
     */
    public static double doubleValue(String v, double defaultValue) throws Throwable {
        // Unlike the one-argument form, null yields the default here, and a parse failure escapes
        // as the NumberFormatException from Double.parseDouble.
        if (v == null) {
            return defaultValue;
        }
        v = v.trim();
        if (v.equalsIgnoreCase(SYMBOLIC_MIN)) {
            return Double.NEGATIVE_INFINITY;
        }
        if (v.equalsIgnoreCase(SYMBOLIC_MAX)) {
            return Double.POSITIVE_INFINITY;
        }
        return Double.parseDouble(v);
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }

    @Override
    public Class nativeObjectType() {
        // Reports the primitive double class rather than java.lang.Double.
        return Double.TYPE;
    }
}
