/*
 * Defines an enumeration whose permitted strings come from a Values callback. The callback is
 * queried each time a value is validated, described or listed, so the set can change between
 * calls. Matching is exact or case-insensitive depending on the flag given at construction, and
 * values are stored and printed unchanged. No restrictions are read from or written as XML;
 * attributes exports the current values as one comma-joined string.
 */
package arc.dtype;

import arc.dictionary.DictionaryRef;
import arc.utils.CollectionUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;
import java.util.Iterator;

/**
 * Enumeration type whose values are supplied dynamically.
 */
public class DynamicEnumerationType extends DataType implements TextType {
    public static final int TYPE = 6;

    public interface Values {
        Collection<String> values();
    }

    /**
     * Queried on every call rather than copied, so results reflect the provider's current list.
     */
    private Values _values;

    /**
     * Leaves _values null: the type then has no values.
     */
    public DynamicEnumerationType() {
        super();
        _values = null;
        _caseSensitive = false;
    }

    public DynamicEnumerationType(Values values, boolean caseSensitive) {
        super();
        _values = values;
        _caseSensitive = caseSensitive;
    }

    public DynamicEnumerationType(Values vp) {
        super();
        _values = vp;
        _caseSensitive = false;
    }

    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt)) {
        	return false;
        }
        DynamicEnumerationType et = (DynamicEnumerationType) dt;
        if (_caseSensitive != et._caseSensitive) {
        	return false;
        }
        // Only the presence of a provider is compared, so two instances with different non-null
        // providers still compare equal.
        if (_values == null && et._values != null) {
        	return false;
        }
        if (_values != null && et._values == null) {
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
        return "enumeration";
    }

    @Override
    public boolean isTextType() {
        return true;
    }

    @Override
    public String validDefinition() {
        String defn = "one of [";
        Iterator it;
        String val;
        int i = 0;
        if (_values == null)
            return defn + "]";
        // Joins the current values with ", ": values a and b give "one of [a, b]".
        for (it = _values.values().iterator(); it.hasNext(); i++) {
            val = (String) it.next();
            if (i != 0)
                defn += ", ";
            defn += val;
        }
        defn += "]";
        return defn;
    }

    @Override
    public boolean valid(String v) {
        // Without a provider, no value is valid.
        if (v == null || _values == null) return false;

        // Iterate through elements. Seek match with value
        Iterator it = _values.values().iterator();
        while (it.hasNext()) {
            String val = (String) it.next();
            // With case sensitivity off, "Red" matches a listed "red".
            if (_caseSensitive) {
				if (val.equals(v)) {
					return true;
				}
			}
            else if (val.equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }

    @Override
    public DictionaryRef dictionary() {
        return null;
    }

    @Override
    public boolean isSingleTokenType() {
        return true;
    }

    @Override
    public String[] attributes() {
        String values = "";
        // An absent or empty list produces no attributes at all, rather than an empty value
        // string.
        if (_values == null || CollectionUtil.isEmpty(_values.values())) {
            return null;
        }
        int i = 0;
        for (String val : _values.values()) {
            if (i != 0) {
                values += ",";
            }
            values += val;
            i++;
        }

        // Values are joined with bare commas: a and b give "a,b".
        return new String[] { "enumerated-values", values, "case-sensitive", BooleanType.toString(_caseSensitive) };
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // Nothing is restored from XML; values are supplied at runtime.
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public DataType newInstance() {
        // The new instance shares the same provider object.
        return new DynamicEnumerationType(_values, _caseSensitive);
    }

    @Override
    public DataType singleValueType() {
        return StringType.DEFAULT.singleValueType();
    }

    /**
     * The initializer runs before each constructor body, so the flag each constructor assigns is
     * the one that is kept.
     */
    private boolean _caseSensitive = true;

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
        return null;
    }
}
