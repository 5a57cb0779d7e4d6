/*
 * Validates, parses, formats and serializes long integers that must fall in an inclusive [min,max]
 * range written in a chosen radix. All string parsing goes through the three-argument longValue,
 * which trims input and maps the symbolic words to Long.MIN_VALUE and Long.MAX_VALUE. The static
 * toString reverses that, so range bounds round-trip through saveRestrictions and constructFrom.
 * The static cast and castNe convert arbitrary objects in base 10, whatever the instance's radix.
 */
package arc.dtype;

import arc.utils.TypeCast;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;

/**
 * The LongType class defines what is and is not a valid Long.
 */
public class LongType extends DataType {

	/**
	 * Matched case-insensitively after trimming by longValue, and emitted by toString for the two
	 * extreme values.
	 */
	public static final String SYMBOLIC_MIN = "-infinity";
	public static final String SYMBOLIC_MAX = "infinity";

    public static final LongType DEFAULT = new LongType();
	/**
	 * POSITIVE includes zero: valid("0") is true here but false for POSITIVE_ONE.
	 */
	public static final LongType POSITIVE = new LongType(0, Long.MAX_VALUE);
	public static final LongType POSITIVE_ONE = new LongType(1, Long.MAX_VALUE);
	public static final LongType NEGATIVE = new LongType(Long.MIN_VALUE, -1);
    
    /** Type Id */  
    public static final int TYPE = 12;

    /**
     * Both bounds are inclusive, and nothing checks that min is not above max; if it is, valid
     * rejects every value.
     */
    private long _min, _max;
	/**
	 * Passed straight to Long.parseLong and Long.toString; a radix outside the range those accept
	 * makes valid return false for every input.
	 */
	private int _radix;

	/**
	 * Constructs a default LongType.
	 * <p>
	 * The valid values are Long.MIN_VALUE to Long.MAX_VALUE.
	 * 
	 */
	public LongType() {
		_min = Long.MIN_VALUE;
		_max = Long.MAX_VALUE;
		_radix = 10;
	}

    /**
     * Constructs a LongType within the interval give by the values.
     *
     */
    public LongType(long min, long max) {
        _min = min;
        _max = max;
		_radix = 10;
    }

    /**
     * Constructs a LongType within the interval give by the values, using the given base.
     * A radix of 16 allows hexadecimal values.
     *
     */
    public LongType(long min, long max, int radix) {
        _min = min;
        _max = max;
        _radix = radix;
    }
    
	/**
	 * Compares bounds and radix after the base check, so two types with the same range but
	 * different radix are not equal.
	 */
	public boolean equals(DataType dt) {
		if (!super.equals(dt)) {
			return false;
		}
		LongType ot = (LongType) dt;
		if (_min != ot._min) {
			return false;
		}
		if (_max != ot._max) {
			return false;
		}
		if (_radix != ot._radix) {
			return false;
		}
		return true;
	}

	public int type() {
		return TYPE;
	}

	public String typeName() {
		return name();
	}

	public static String name() {
		return "long";
	}

	public boolean isNumberType() {
		return true;
	}

	/**
	 * Returns true if the LongType contains an integer equal to or between the values.
	 */
	public boolean valid(String v) {
		if (v == null) {
			return false;
		}
		long i;
		try {
			// Parses in the type's own radix, so a hexadecimal type accepts values such as "FF"
			// here.
			i = longValue(v, 0, _radix);
		} catch (Throwable ex) {
			// Any parse failure is reported as invalid rather than rethrown.
			return false;
		}

		// For example, POSITIVE rejects "-1" here.
		if (i < _min) {
			return false;
		}

		if (i > _max) {
			return false;
		}

		return true;
	}
	
	public Object value(Object v) throws Throwable {
		if (v == null) {
			throw new Exception("Null value cannot be converted to a long integer.");
		}
		if (v instanceof Long) {
			return v;
		}
		// Other Number types are re-parsed from their text in base 10, so Integer 5 gives 5L, but
		// Double 2.5 ("2.5") throws.
		if (v instanceof Number) {
			return new Long(longValue(v.toString(), 0, 10));
		}
		// Other objects use the instance radix, so a radix-16 type turns "ff" into 255L.
		return new Long(longValue(v.toString(), 0, _radix));
	}

	public static long longValue(String v) throws Throwable {
		if (v == null) {
			throw new Exception("Null value cannot be converted to a long integer.");
		}
		return longValue(v, 0, 10);
	}
	
	public static long longValue(String v, long defaultValue) throws Throwable {
		return longValue(v, defaultValue, 10);
	}

	/**
	 * defaultValue is returned only for null input; blank or unparseable text throws.
	 */
	public static long longValue(String v, long defaultValue, int radix) throws Throwable {
	    if (v == null) {
	        return defaultValue;
	    }
		// Trimming first lets " Infinity " match SYMBOLIC_MAX.
		v = v.trim();
		
		if (v.equalsIgnoreCase(SYMBOLIC_MIN))
			return Long.MIN_VALUE;
		
		if (v.equalsIgnoreCase(SYMBOLIC_MAX))
			return Long.MAX_VALUE;
		
		try {
			return Long.parseLong(v, radix);
	    } catch (Throwable t) {
			throw new Exception("Cannot convert \"" + v + "\" to long integer");
		}
	}
	
	/**
	 * Provides a description of this Long data type, and its restrictions (range).
	 */
	public String validDefinition() {
		// For radix 16 and [0,255] this gives "...(base 16) in the range [0,FF]"; the default type
		// shows [-infinity,infinity].
		return "Long (integer) number (base " + _radix + ") in the range [" + toString(_min, _radix) + "," + toString(_max, _radix) + "]";
	}

	public String[] attributes() {
		return null;
	}

	public XmlDocDefinition.Element restrictionDef() {
		XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT,
				"Long integer restriction.", 0, 1);
		re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
		re.add(new XmlDocDefinition.Element("radix", new IntegerType(2, Integer.MAX_VALUE),
				"The base/radix of the number. Defaults to 10.", 0, 1));
		re.add(new XmlDocDefinition.Element("minimum", DEFAULT, "The minimum value. Defaults to "
				+ SYMBOLIC_MIN + ".", 0, 1));
		re.add(new XmlDocDefinition.Element("maximum", DEFAULT, "The maximum value. Defaults to "
				+ SYMBOLIC_MAX + ".", 0, 1));
		return re;
	}

	public void saveRestrictions(XmlWriter w) throws Throwable {
		// An unrestricted base-10 type writes no restriction element at all.
		if ((_radix == 10) && (_min == Long.MIN_VALUE) && (_max == Long.MAX_VALUE)) {
			return;
		}
		w.push("restriction", new String[] { "base", typeName() });
		if (_radix != 10) {
			w.add("radix", _radix);
		}
		if (_min != Long.MIN_VALUE) {
			// Bounds are written in the type's radix, which matches how constructFrom reads them
			// back.
			w.add("minimum", toString(_min, _radix));
		}
		if (_max != Long.MAX_VALUE) {
			w.add("maximum", toString(_max, _radix));
		}
		w.pop();
	}

	public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
		// A restriction child takes precedence, with the @min/@max attributes as fallbacks; the
		// radix is read first because the bounds are parsed in it.
		XmlDoc.Element re = e.element(DataType.xpath(name()));
		if (re == null) {
			_radix = 10;
			_min = e.longValue("@min", Long.MIN_VALUE, _radix);
			_max = e.longValue("@max", Long.MAX_VALUE, _radix);
		} else {
			_radix = re.intValue("radix", 10);
			// The attribute value serves only as the default when the minimum child element is
			// absent.
			_min = re.longValue("minimum", e.longValue("@min", Long.MIN_VALUE, _radix), _radix);
			_max = re.longValue("maximum", e.longValue("@max", Long.MAX_VALUE, _radix), _radix);
		}
	}

	/**
	 * Returns the string representation of the given Long.
	 * 
	 * <p/>
	 * If the given object is alread a String it is returned as is.
	 * 
	 */
	public String toString(Object o) throws Throwable {
	    if (o instanceof String) {
	        return (String) o;
	    }
		// A value that is neither String nor Number fails this cast.
		Number v = (Number) o;
		return toString(v.longValue(), _radix);
	}

	public static String toString(long v) {
		return toString(v, 10);
	}
	
	public static String toString(long v, int radix) {
		// For example, toString(Long.MAX_VALUE, 16) gives "infinity" and toString(255, 16) gives
		// "FF".
		if (v == Long.MIN_VALUE) {
			return SYMBOLIC_MIN;
		}
		if (v == Long.MAX_VALUE) {
			return SYMBOLIC_MAX;
		}
		String s = Long.toString(v, radix);
		if (radix != 10) {
			s = s.toUpperCase();
		}
		return s;
	}

	public DataType newInstance() {
	    return new LongType();
	}

    public DataType singleValueType() {
        return DEFAULT;
    }

    public String convertToNumber(String v) throws Throwable {
        // Returns base-10 digits whatever the radix: "ff" in a radix-16 type gives "255", and
        // "infinity" gives the full Long.MAX_VALUE digits.
        return String.valueOf(longValue(v, 0, _radix));
    }

	public Collection<XmlDocDefinition.Attribute> attributeDefs() {
		return null;
	}

	public DataType indexValueType() throws Throwable {
		return this;
	}

	public Class nativeObjectType() {
		return Long.class;
	}

    public static Long cast(Object value, TypeCast.Bound cast) throws Throwable {
        // Numbers are truncated through longValue, so 2.9 gives 2, unlike value(), which rejects
        // "2.9".
        if (value instanceof Number) {
            Number n = (Number) value;
            return Long.valueOf(n.longValue());
        } else {
            long v;
            try {
                v = Long.parseLong(value.toString());
            } catch (Throwable t) {
                throw new ExCast(value.toString());
            }
            return Long.valueOf(v);
        }
    }

    /**
     * Turns any cast failure into a null result instead of an exception.
     */
    public static Long castNe(Object value, TypeCast.Bound cast) throws Throwable {
        try {
            return cast(value, cast);
        } catch (Throwable t) {
            return null;
        }
    }
}
