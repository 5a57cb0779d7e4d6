/*
 * Describes a boolean data type with configurable lists of accepted true and false spellings. The
 * instance lists start as the shared TRUE_VALUES and FALSE_VALUES arrays. constructFrom may
 * replace either list from a restriction, and saveRestrictions writes back only the lists that
 * were replaced. valid and validDefinition use the instance lists, while value, booleanValue,
 * convertToNumber and isBoolean work from fixed rules.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;

public class BooleanType
        extends DataType {

    public static final int TYPE = 2;

    public static final String[] TRUE_VALUES = {"yes", "true", "1"};

    public static final String[] FALSE_VALUES = {"no", "0", "false"};

    public static final BooleanType DEFAULT = new BooleanType();

    public BooleanType() {
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public String typeName() {
        return BooleanType.name();
    }

    public static String name() {
        return "boolean";
    }

    @Override
    public boolean isTextType() {
        return false;
    }

    @Override
    public DataType newInstance() {
        return new BooleanType();
    }

    /**
     * Boolean inputs pass through unchanged; anything else is parsed by its string through the
     * static rules, not through this instance's configured lists.
     */
    public Object value(Object v) throws Throwable {
        if (v instanceof Boolean) {
            return v;
        }
        return new Boolean(booleanValue(v.toString()));
    }

    public static boolean booleanValue(String v) throws Throwable {
        return booleanValue(v, false);
    }

    /**
     * "1" and "yes" in any case give true. Other non-null strings go to Boolean.valueOf, which is
     * true only for "true" ignoring case. So "TRUE" and "Yes" are true, while "no", "0" and "on"
     * are false. Only null yields defaultValue.
     */
    public static boolean booleanValue(String v, boolean defaultValue)
            throws Throwable {
        if (v == null) {
            return defaultValue;
        }
        if (v.equals("1") || (v.equalsIgnoreCase("yes"))) {
            return true;
        }
        return Boolean.valueOf(v);
    }

    /**
     * Uses the same rules as the primitive form, but a null input returns the given Boolean, which
     * may itself be null.
     */
    public static Boolean booleanValue(String v, Boolean defaultValue)
            throws Throwable {
        if (v == null) {
            return defaultValue;
        }
        if (v.equals("1") || (v.equalsIgnoreCase("yes"))) {
            return true;
        }
        return Boolean.valueOf(v);
    }

    public static String toString(boolean value) {
        if (value) {
            return "true";
        }
        return "false";
    }

    public static String toString(Boolean b) {
        if (b == null) {
            return null;
        }
        return BooleanType.toString(b.booleanValue());
    }

    /**
     * A String is returned as given without being checked; any other value must be a Boolean.
     */
    @Override
    public String toString(Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        Boolean bo = (Boolean) o;
        return toString(bo.booleanValue());
    }

    /**
     * Matching ignores case, and a null never matches, so null is invalid.
     */
    public boolean valid(String v) {
        for (int i = 0; i < _tvs.length; i++) {
            if (_tvs[i].equalsIgnoreCase(v)) {
                return true;
            }
        }
        for (int i = 0; i < _fvs.length; i++) {
            if (_fvs[i].equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    public String validDefinition() {
        String vd = "Boolean value where true is one of [";
        for (int i = 0; i < _tvs.length; i++) {
            if (i > 0) {
                vd += ",";
            }
            vd += _tvs[i];
        }
        vd += "] and false is one of [";
        for (int i = 0; i < _fvs.length; i++) {
            if (i > 0) {
                vd += ",";
            }
            vd += _fvs[i];
        }
        vd += "]";
        return vd;
    }

    public String[] attributes() {
        return null;
    }

    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT,
                "Boolean restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base",
                new ConstantType(this.typeName()),
                null, 1));
        re.add(new XmlDocDefinition.Element("true", StringType.DEFAULT,
                "Possible boolean value indicating true."
                        + " Defaults to [1,yes,true]",
                0, Integer.MAX_VALUE));
        re.add(new XmlDocDefinition.Element("false", StringType.DEFAULT,
                "Possible boolean value indicating false."
                        + " Defaults to [0,no,false]",
                0, Integer.MAX_VALUE));
        return re;
    }

    public void saveRestrictions(XmlWriter w) throws Throwable {
        // Identity comparison, not contents, decides whether a list was replaced. constructFrom
        // always builds new arrays, so lists read there are written even if they hold the default
        // spellings. When both lists are the defaults, no restriction element is written.
        if ((_tvs == TRUE_VALUES) && (_fvs == FALSE_VALUES)) {
            return;
        }
        w.push("restriction", new String[]{"base", this.typeName()});
        if (_tvs != TRUE_VALUES) {
            for (int i = 0; i < _tvs.length; i++) {
                w.add("true", _tvs[i]);
            }
        }
        if (_fvs != FALSE_VALUES) {
            for (int i = 0; i < _fvs.length; i++) {
                w.add("false", _fvs[i]);
            }
        }
        w.pop();
    }

    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults dv)
            throws Throwable {

        // With no restriction whose base is boolean, both lists revert to the defaults.
        XmlDoc.Element re = e.element(this.xpath(this.name()));
        if (re == null) {
            _tvs = TRUE_VALUES;
            _fvs = FALSE_VALUES;
        } else {
            Collection<String> tvs = re.values("true");
            // A list is replaced only when values returns non-null; otherwise that side keeps the
            // default.
            if (tvs == null) {
                _tvs = TRUE_VALUES;
            } else {
                _tvs = new String[tvs.size()];
                int i = 0;
                for (String t : tvs) {
                    _tvs[i++] = t;
                }
            }
            Collection<String> fvs = re.values("false");
            if (fvs == null) {
                _fvs = FALSE_VALUES;
            } else {
                _fvs = new String[fvs.size()];
                int i = 0;
                for (String f : fvs) {
                    _fvs[i++] = f;
                }
            }
        }
    }

    @Override
    public DataType singleValueType() {
        return IntegerType.DEFAULT;
    }

    @Override
    public String convertToNumber(String v)
            throws Throwable {
        // Uses the fixed rules, so a null or unrecognised string gives "0".
        if (booleanValue(v)) {
            return "1";
        }
        return "0";
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }

    @Override
    public Class nativeObjectType() {
        return Boolean.class;
    }

    /**
     * Both fields start as the shared default arrays, and saveRestrictions relies on that
     * identity.
     */
    private String[] _tvs = BooleanType.TRUE_VALUES;
    private String[] _fvs = BooleanType.FALSE_VALUES;

    /**
     * Checks only the default spellings, ignoring case. v must not be null, since it is the
     * receiver of each comparison.
     */
    public static boolean isBoolean(String v) {

        for (String bv : TRUE_VALUES) {
            if (v.equalsIgnoreCase(bv)) {
                return true;
            }
        }
        for (String bv : FALSE_VALUES) {
            if (v.equalsIgnoreCase(bv)) {
                return true;
            }
        }
        return false;

    }

}
