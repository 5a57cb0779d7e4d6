/*
 * Defines an enumeration type whose permitted values come from one of three sources, checked in
 * the order dictionary, named service, then a fixed list of Value name and description pairs. The
 * source and the case-sensitivity flag are set by the constructors or restored by constructFrom,
 * from either a restriction element or older attributes. saveRestrictions writes back only the
 * highest-priority source present. Service lookups go through one static
 * EnumerationServiceProvider shared by every instance, which must be installed with
 * setServiceProvider before service validation can succeed.
 */
package arc.dtype;

import arc.dictionary.Dictionary;
import arc.dictionary.DictionaryRef;
import arc.utils.ObjectUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An enumeration type.
 * <ul>
 * <li>Can be case-sensitive or not</li>
 * <li>Can have descriptions associated with values</li>
 * <li>Values can instead be resolved from a dictionary or a service.</li>
 * </ul>
 */
public class EnumerationType extends DataType implements TextType {
    public static final int TYPE = 5;

    /**
     * An enumeration value. Has a name and a description.
     */
    public static class Value {
        private String _name;

        private String _desc;

        public Value(String name, String description) {
            _name = name;
            _desc = description;
        }

        public String name() {
            return _name;
        }

        public String description() {
            return _desc;
        }

        /**
         * Names are compared exactly even for case-insensitive types; descriptions that are both
         * null count as equal.
         */
        public boolean equals(Value v) {
            if (!_name.equals(v._name)) {
                return false;
            }
            if (!ObjectUtil.equals(_desc, v._desc)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Fixed list, used only when neither _dict nor _service is set; it stays null for dictionary
     * and service types.
     */
    private Value[] _values = null;

    /**
     * The initializer runs before constructor bodies. The dictionary-name constructor does not
     * assign the flag, so such instances start case-sensitive until constructFrom changes it.
     */
    private boolean _caseSensitive = true;

    private DictionaryRef _dict = null;

    private String _service = null;

    /**
     * Shared by every instance and by the static helpers; null until setServiceProvider is called.
     */
    private static EnumerationServiceProvider _sp = null;
    
    public EnumerationType() {
        super();
        _values = null;
        _caseSensitive = false;
    }

    public EnumerationType(boolean caseSensitive) {
        super();
        _values = null;
        _caseSensitive = caseSensitive;
    }

    public EnumerationType(String[] values) {
        this(values, false);
    }

    public EnumerationType(String[] values, boolean caseSensitive) {
        super();
        _values = new Value[values.length];
        int i = 0;
        for (String v : values) {
        	// Descriptions start as null.
        	_values[i++] = new Value(v, null);
        }
        _caseSensitive = caseSensitive;
    }

    public EnumerationType(Enum[] values) {
        this(values, false);
    }

    public EnumerationType(Value[] values) {
        this(values, false);
    }
    
    public EnumerationType(Enum[] values, boolean caseSensitive) {
        this(values, caseSensitive, false);
    }

    public EnumerationType(Enum[] values, boolean caseSensitive, boolean useToString) {
        super();
        _values = new Value[values.length];
        int i = 0;
        for (Enum e : values) {
        	String name = useToString ? e.toString() : e.name();
        	// When not case-sensitive, names are stored lower-cased, so constant RED becomes
        	// "red". useToString picks toString over the declared constant name.
        	_values[i++] = new Value(caseSensitive ? name : name.toLowerCase(), null);
        }
        _caseSensitive = caseSensitive;
    }

    public EnumerationType(Value[] values, boolean caseSensitive) {
        super();
        // The array reference is held as given, not copied.
        _values = values;
        _caseSensitive = caseSensitive;
    }

    /**
     * Creates an enumeration whose values are resolved from the named dictionary.
     * 
     * @param dictionaryName
     *            The dictionary name.
     */
    public EnumerationType(String dictionaryName) {
        setDictionaryName(dictionaryName);
    }

    /**
     * Get the enumeration values, or null if dictionary or service based.
     * 
     * @return The values.
     */
    public Value[] values() {
        return _values;
    }

    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt)) {
        	return false;
        }
        EnumerationType et = (EnumerationType) dt;
        if (_caseSensitive != et._caseSensitive) {
        	return false;
        }
        // A list type never equals a dictionary or service type, because one side has null values.
        if (_values == null && et._values != null) {
        	return false;
        }
        if (_values != null && et._values == null) {
        	return false;
        }
        if (_values != null) {
	        if (_values.length != et._values.length) {
	        	return false;
	        }
	        // Order matters: the same values in a different order compare unequal.
	        for (int i = 0; i < _values.length; i++) {
	        	if (!_values[i].equals(et._values[i])) {
	        		return false;
	        	}
	        }
        }
        if (!ObjectUtil.equals(_service, et._service)) {
        	return false;
        }
        if (!ObjectUtil.equals(_dict, et._dict)) {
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
    public DictionaryRef dictionary() {
        return _dict;
    }

    public void setDictionaryName(String dname) {
        _dict = new DictionaryRef(dname);
    }

    public String service() {
        return _service;
    }

    public void setService(String service) {
        _service = service;
    }

    @Override
    public boolean isSingleTokenType() {
        return true;
    }

    @Override
    public boolean isTextType() {
        return true;
    }

    @Override
    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    @Override
    public String validDefinition() {
        String defn;
        // Describes only the highest-priority source, in the same order that valid uses.
        if (_dict != null) {
            defn = "a term contained in the dictionary " + _dict.name();
        }
        else if (_service != null) {
            defn = "a value returned by the service " + _service;
        }
        else {
            defn = "one of [";
            // Needs _values to be set when there is neither a dictionary nor a service; values x
            // and y give "one of [x, y]".
            for (int i=0; i<_values.length; i++) {            
                if (i != 0) {
                    defn += ", ";
                }
                defn += _values[i];
            }
            defn += "]";
        }
        return defn;
    }

    /**
     * Validate a value. If _values is not resolved, then an exception will be thrown.
     * 
     * @param v
     *            The value to validate.
     * @return True if valid for this type.
     */
    @Override
    public boolean valid(String v) {
        if (v == null) {
            return false;
        }
        // Dictionary lookups ignore _caseSensitive and depend on Dictionary.contains; any failure
        // to resolve the dictionary makes the value invalid.
        if (_dict != null) {
            try {
                Dictionary d = _dict.resolve();
                if (!d.contains(v)) {
                    return false;
                }
                return true;
            }
            catch (Throwable t) {
                return false;
            }
        }
        if (_service != null) {
        	// With no provider installed, every service-based value is rejected instead of raising
        	// an error.
        	if (_sp == null) {
        		return false;
        	}
            try {
                return _sp.valid(_service, v, _caseSensitive);
            }
            catch (Throwable t) {
                return false;
            }
        }

        // Iterate through elements. Seek match with value
        Value e;
        // Reached only when there is no dictionary or service, so _values must be non-null here.
        for (int i=0; i<_values.length; i++) {
            e = _values[i];
            // With values red and blue, "RED" passes through equalsIgnoreCase unless the type is
            // case-sensitive.
            if (_caseSensitive) {
				if (e.name().equals(v)) {
					return true;
				}
			}
            else if (e.name().equalsIgnoreCase(v))
                return true;
        }
        return false;
    }

    /**
     * Returns the value unchanged.
     */
    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }

    /**
     * Translates the object to the specified language.
     * 
     * @param v
     *            The string to translate.
     * @param language
     *            The mime language, or null or empty for default.
     * @return The translation.
     * @throws Throwable
     */
    @Override
    public Object value(Object v, String language) throws Throwable {
        // Translation applies only to dictionary types with a non-empty language that the
        // dictionary supports; every other case returns the input.
        if (_dict == null) {
            return v;
        }

        if (language == null || language.equals("")) {
            return v;
        }

        Dictionary d = _dict.resolve();
        if (!d.supportsLanguageVariant(language)) {
            return v;
        }

        // A null translation also falls back to the input.
        String defaultVersion = d.translate(v.toString(), language, null);
        if (defaultVersion == null) {
            return v;
        }
        return defaultVersion;
    }

    /**
     * Indicate that we are no longer using this type. Dereferences any used dictionary.
     */
    @Override
    public void destroyed() {
        if (_dict != null) {
            // Releases the dictionary reference held since construction or constructFrom.
            _dict.discard();
        }
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void saveDynamic(XmlWriter w) throws Throwable {

        if (_dict == null) {
            return;
        }

        // Add the length of the longest dictionary term (if any).
        try {
            // Writes max-term-length as the character count of the longest term; resolution errors
            // are swallowed so the rest of the save continues.
            String max = _dict.resolve().longestTerm();
            if (max != null) {
                w.add("max-term-length", max.length());
            }
        }
        catch (Throwable t) {
            // Ignored.
        }
    }

    @Override
    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT, "Enumeration restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base", new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("dictionary", StringType.DEFAULT, "The name of a dictionary in which to resolve values.",
                0, 1));
        XmlDocDefinition.Element se = new XmlDocDefinition.Element("service", StringType.DEFAULT, "The name of a service used to values.", 0, 1);
        re.add(se);
        XmlDocDefinition.Element ve = new XmlDocDefinition.Element("value", StringType.DEFAULT, "A specified value.", 0, Integer.MAX_VALUE);
        ve.add(new XmlDocDefinition.Attribute("description", StringType.DEFAULT, "A description for the value", 0));
        re.add(ve);
        re.add(new XmlDocDefinition.Element("case-sensitive", BooleanType.DEFAULT,
                "Indicates whether comparisons are case sensitive or not. Defaults to false.", 0, 1));
        return re;
    }

    @Override
    public void saveRestrictions(XmlWriter w) throws Throwable {
        w.push("restriction", new String[] { "base", typeName() });
        if (_dict != null) {
            // Only one source is written: dictionary before service before values, the same
            // priority that valid uses.
            w.add("dictionary", _dict);
        }
        else if (_service != null) {
            w.add("service", _service);
        }
        else if (_values != null) {
        	for (Value v : _values) {
        		// Each value carries its description attribute, which may be null.
        		w.add("value",  new String[] { "description", v.description() }, v.name());
        	}
        }
        // case-sensitive is written only when true, since constructFrom reads a missing element as
        // false.
        if (_caseSensitive) {
            w.add("case-sensitive", true);
        }
        w.pop();
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // Without a restriction element, the legacy attributes apply: a dictionary attribute, or
        // else a comma-separated enumerated-values list.
        XmlDoc.Element re = e.element(xpath(name()));
        if (re == null) {
            String dname = e.value("@dictionary");
            if (dname == null) {
                String values = e.value("@enumerated-values");
                if (values != null) {
                    // Commas separate values, empty tokens are skipped and whitespace is kept:
                    // "a,,b" yields a and b.
                    StringTokenizer st = new StringTokenizer(values, ",", false);
                    _values = new Value[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                    	_values[i++] = new Value(st.nextToken(), null);
                    }
                }
                _caseSensitive = e.booleanValue("@case-sensitive");
            }
            else {
                _dict = new DictionaryRef(dname);
                // Dictionary types are always case-insensitive here.
                _caseSensitive = false;
            }
        }
        else {
            String dname = re.value("dictionary");
            String service = re.value("service");
            if (dname != null) {
                _dict = new DictionaryRef(dname);
                _caseSensitive = false;
            }
            else if (service != null) {
                _service = service;
                // Service types are restored as case-sensitive.
                _caseSensitive = true;
            }
            else {
                Collection<XmlDoc.Element> vals = re.elements("value");
                // A null result from elements is treated as a missing value list and rejected.
                if (vals == null) {
                    throw new Exception("Missing restriction 'value' for enumerated type");
                }
                _values = new Value[vals.size()];
                int i = 0;
                for (XmlDoc.Element ve : vals) {
                    _values[i++] = new Value(ve.value(), ve.value("@description"));
                }
                _caseSensitive = re.booleanValue("case-sensitive", false);
            }
        }
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public DataType newInstance() {
        // Returns a fresh case-insensitive type with no values, dictionary or service set.
        return new EnumerationType(false);
    }

    @Override
    public DataType singleValueType() {
        return LongType.DEFAULT.singleValueType();
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        List<XmlDocDefinition.Attribute> attrs = new ArrayList<XmlDocDefinition.Attribute>(2);
        attrs.add(new XmlDocDefinition.Attribute(
                "enumerated-values",
                StringType.DEFAULT,
                "For enumeration types, is a comma separated list of valid values. Mandatory for enumeration types if 'dictionary' is not specified.",
                0));
        attrs.add(new XmlDocDefinition.Attribute("case-sensitive", BooleanType.DEFAULT,
                "For enumeration types, indicates whether case is important. Default is case insensitive.", 0));
        return attrs;
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }

    @Override
    public Class nativeObjectType() {
        return null;
    }
    
    // Static 
    
    public static EnumerationServiceProvider serviceProvider() {
    	return _sp;
    }    
    
    public static void setServiceProvider(EnumerationServiceProvider sp) {
    	_sp = sp;
    }
    
    /**
     * Static checks go straight to the shared provider; with none installed, nothing is valid.
     */
    public static boolean valid(String service, String value, boolean caseSensitive) throws Throwable {
    	if (_sp == null) {
    		return false;
    	}
    	return _sp.valid(service, value, caseSensitive);
    }
    
    /**
     * Returns null, not an empty list, when no provider is installed; otherwise the prefix, start
     * index and page size are passed through unchanged.
     */
    public static List<Value> values(String service, String prefix, boolean caseSensitive, long idx, int size) throws Throwable {
    	if (_sp == null) {
    		return null;
    	}
    	return _sp.values(service, prefix, caseSensitive, idx, size);
    }
}
