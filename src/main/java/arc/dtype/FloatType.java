/*
 * Describes a single-precision floating-point data type with an inclusive minimum and maximum,
 * both infinite by default. Text is read through floatValue. It trims the input and maps the words
 * -infinity and infinity (in any case) to the infinities before calling Float.parseFloat; valid
 * and value build on it. toString maps the infinities back to those words and formats other values
 * with one shared DecimalFormat. constructFrom reads the bounds from XML and saveRestrictions
 * writes only the finite ones, so an unrestricted type writes nothing and reads back as
 * unrestricted.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.text.DecimalFormat;
import java.util.Collection;

/**
 * Defines a 32 bit IEEE 754 floating-point number
 * 
 */
public class FloatType extends DataType {

    public static final String SYMBOLIC_MIN = "-infinity"; 
    public static final String SYMBOLIC_MAX = "infinity";

    public FloatType() {
        _min = Float.NEGATIVE_INFINITY;
        _max = Float.POSITIVE_INFINITY;
    }

    public FloatType(float min, float max) {
        _min = min;
        _max = max;
    }

    /**
     * Bounds are compared with plain !=, so two infinite bounds of the same sign match.
     */
    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt))
            return false;
        FloatType ft = (FloatType) dt;
        if (_min != ft._min)
            return false;
        if (_max != ft._max)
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
        return "float";
    }

    public boolean isNumberType() {
        return true;
    }
    
    /**
     * Null, text that floatValue rejects, and values outside [_min, _max] are invalid; with
     * POSITIVE, "-0.5" fails and "0" passes.
     */
    public boolean valid(String v) {
        if (v == null)
            return false;

        float f;
        try {
            f = floatValue(v);
        } catch (Throwable ex) {
            return false;
        }

        if ((f < _min) || (f > _max))
            return false;

        return true;
    }

    /**
     * A Float is returned unchanged, and anything else is parsed from its toString text; the
     * bounds are not checked here.
     */
    public Object value(Object v) throws Throwable {
        if (v instanceof Float)
            return v;
        else
            return floatValue(v.toString());
    }

    /**
     * Unlike floatValue(String), a null input yields 0.0 here instead of an exception.
     */
    public static Float parse(String v) throws Throwable {
        return new Float(floatValue(v, 0.0f));
    }

    /**
     * Null returns defaultValue, while a NumberFormatException from Float.parseFloat propagates
     * unchanged.
     */
    public static float floatValue(String v, float defaultValue) throws Throwable {
        if (v == null)
            return defaultValue;
        v = v.trim();
        if (v.equalsIgnoreCase(SYMBOLIC_MIN))
            return Float.NEGATIVE_INFINITY;
        if (v.equalsIgnoreCase(SYMBOLIC_MAX))
            return Float.POSITIVE_INFINITY;
        return Float.parseFloat(v);
    }

    /**
     * Parses the text as a double, not a float, and returns that double's raw IEEE 754 bit
     * pattern; "1" gives 0x3FF0000000000000.
     */
    public static long convertToLong(String v) throws Throwable {
        return Double.doubleToLongBits(Double.valueOf(v).doubleValue());
    }

    public String validDefinition() {
        return "Single-precision 32-bit IEEE 754 floating point number in the range [" + String.valueOf(_min) + ","
                + String.valueOf(_max) + "]";
    }

    public String[] attributes() {
        return null;
    }

    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "Floating point number restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("minimum", DEFAULT, "The minimum value. Defaults to " + SYMBOLIC_MIN + ".", 0, 1));
        re.add(new XmlDocDefinition.Element("maximum", DEFAULT, "The maximum value. Defaults to " + SYMBOLIC_MAX + ".", 0, 1));
        return re;
    }

    /**
     * Only finite bounds are written, so FloatType(0, infinity) writes a restriction holding
     * minimum 0 alone.
     */
    public void saveRestrictions(XmlWriter w) throws Throwable {
        if ((_min == Float.NEGATIVE_INFINITY) && (_max == Float.POSITIVE_INFINITY))
            return;
        w.push("restriction", new String[] { "base", typeName() });
        if (_min != Float.NEGATIVE_INFINITY)
            w.add("minimum", toString(_min));
        if (_max != Float.POSITIVE_INFINITY)
            w.add("maximum", toString(_max));
        w.pop();
    }

    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        /* First check for the restriction element */
        XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {
            _min = e.floatValue("@min", Float.NEGATIVE_INFINITY);
            _max = e.floatValue("@max", Float.POSITIVE_INFINITY);
        } else {
            _min = re.floatValue("minimum", e.floatValue("@min", Float.NEGATIVE_INFINITY));
            _max = re.floatValue("maximum", e.floatValue("@max", Float.POSITIVE_INFINITY));
        }
    }

    /**
     * Widening the Float to double keeps float rounding error, so 0.1f prints as
     * 0.10000000149011612.
     */
    public String toString(Object o) throws Throwable {
        if (o instanceof String)
            return (String) o;
        Float v = (Float) o;
        return toString(v.doubleValue());
    }

    /**
     * Float infinities compare equal to double infinities after widening. The pattern has no
     * exponent, so 1e20 prints as 100000000000000000000.
     */
    public static String toString(double v) {
        if (v == Float.NEGATIVE_INFINITY)
            return SYMBOLIC_MIN;
        else if (v == Float.POSITIVE_INFINITY)
            return SYMBOLIC_MAX;
        // DecimalFormat is not thread-safe, so every caller formats under the shared instance's
        // lock.
        synchronized (_format) {
            return _format.format(v);
        }
    }

    public DataType newInstance() {
        return new FloatType();
    }

    public DataType singleValueType() {
        return DEFAULT;
    }

    /**
     * Normalises text through floatValue, so " Infinity " becomes "Infinity" and "1e2" becomes
     * "100.0".
     */
    public String convertToNumber(String v) throws Throwable {
        return String.valueOf(floatValue(v));
    }

    /**
     * Null and unparsable text raise an Exception with a readable message rather than a raw
     * NumberFormatException.
     */
    public static float floatValue(String v) throws Throwable {
        if (v == null)
            throw new Exception("Null value cannot be converted to a floating point number.");
        v = v.trim();
        if (v.equalsIgnoreCase(SYMBOLIC_MIN))
            return Float.NEGATIVE_INFINITY;
        else if (v.equalsIgnoreCase(SYMBOLIC_MAX))
            return Float.POSITIVE_INFINITY;
        try {
            return Float.parseFloat(v);
        } catch (Throwable t) {
            throw new Exception("Cannot convert \"" + v + "\" to floating point number");
        }
    }

    /**
     * Uses the same rules as the float overload but parses to double, so no float precision is
     * lost.
     */
    public static double floatValue(String v, double defaultValue) throws Throwable {
        if (v == null)
            return defaultValue;
        v = v.trim();
        if (v.equalsIgnoreCase(SYMBOLIC_MIN))
            return Double.NEGATIVE_INFINITY;
        else if (v.equalsIgnoreCase(SYMBOLIC_MAX))
            return Double.POSITIVE_INFINITY;
        return Double.parseDouble(v);
    }

    private float _min;
    private float _max;

    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return (Collection<XmlDocDefinition.Attribute>) null;
    }
    
    public DataType indexValueType() throws Throwable {
        return this;
    }
    
    public Class nativeObjectType() {
        return Float.class;
    }

    /**
     * This shared unrestricted instance is also the value type of the minimum and maximum
     * restriction elements.
     */
    public static final FloatType DEFAULT = new FloatType();
    public static final FloatType POSITIVE = new FloatType(0.0f, Float.POSITIVE_INFINITY);

    public static final int TYPE = 8;

    private static DecimalFormat _format = new DecimalFormat("0.##################################################################");

}
