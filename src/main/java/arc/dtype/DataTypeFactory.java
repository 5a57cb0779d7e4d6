package arc.dtype;

import arc.network.NetworkIpAddressType;
import arc.utils.CollectionUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlDocDefinition.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DataTypeFactory {
	public static class ExInvalidType extends Exception {
		public ExInvalidType(String name) {
			super("The data type '" + name + "' is not known");
		}
	}

	/**
	 * Registering a name that already exists replaces the earlier type.
	 */
	public synchronized static void add(DataType type) {
		_types.put(type.typeName(), type);
	}

	public static DataType newInstance(String type, XmlDoc.Element defn)
			throws Throwable {
		return newInstance(type, defn, null);
	}

	public static DataType newInstance(String type, XmlDoc.Element defn,
			XmlDocDefinition.Defaults defaults) throws Throwable {
		// The type name lookup is case sensitive.
		DataType dtype = _types.get(type);
		if (dtype == null)
			throw new ExInvalidType(type);
		// The registered instance is only a prototype; each call returns a fresh instance so
		// constructFrom never changes the shared one.
		dtype = dtype.newInstance();
		if (defn != null)
			dtype.constructFrom(defn, defaults);
		return dtype;
	}

	/**
	 * The returned enumeration holds the names registered at the time of the call; types added
	 * later are not in it.
	 */
	public synchronized static EnumerationType types() {
		Collection keys = _types.keySet();
		String[] types = new String[keys.size()];
		int idx = 0;
		for (Iterator it = keys.iterator(); it.hasNext();) {
			types[idx++] = (String) it.next();
		}
		return new EnumerationType(types, false);
	}

	public static DataType type(String name) {
		return _types.get(name);
	}

	public static void addRestrictionDefs(XmlDocDefinition.Element e) {
		for (Iterator it = _types.values().iterator(); it.hasNext();) {
			DataType dt = (DataType) it.next();
			XmlDocDefinition.Element re = dt.restrictionDef();
			if (re != null) {
				// Each restriction definition is added to the given element; types with no
				// restriction definition are skipped.
				re.setValidateAllTypes(false);
				e.add(re);
			}
		}
	}

	public static Collection<Attribute> attributeDefinitions() {
		Collection<Attribute> attrs = new ArrayList<Attribute>(16);

		attrs.add(new Attribute("type", types(), "Data type of the value.",
				1));
		// The min and max attributes are shared by all numeric types and are listed before any
		// type-specific attributes.
		attrs.add(new Attribute("min", FloatType.DEFAULT,
				"For numbers (integer or float) is the minimum value. If not specified, defaults to min. integer or float.",
				0));
		attrs.add(new Attribute("max", FloatType.DEFAULT,
				"For numbers (integer or float) is the maximum value. If not specified, defaults to max. integer or float.",
				0));

		Collection<DataType> dts = _types.values();
		if (CollectionUtil.isNotEmpty(dts)) {
			for (DataType dt : dts) {
				Collection<Attribute> as = dt.attributeDefs();
				if (CollectionUtil.isNotEmpty(as)) {
					attrs.addAll(as);
				}
			}
		}

		return attrs;
	}

	/**
	 * Converts the from the string encoding to the native Java type. If the
	 * specified type is not known, then null is returned.
	 */
	public static Object convertToNativeType(String value, String type)
			throws Throwable {
		DataType dt = _types.get(type);
		// An unknown type gives null rather than an ExInvalidType error.
		if (dt == null)
			return null;
		return dt.value(value);
	}

	/**
	 * Converts the specified object to it's string representation. If the
	 * specified value is already a string, then it is simply cast. If the type
	 * of the object is unknown, then the toString() method on the object will
	 * be called.
	 * 
	 * @param value
	 *            The value to be converted to string.
	 * @return The string representation.
	 */
	public static String convertToString(Object value) {
		if (value == null)
			return null;
		if (value instanceof String) {
			return (String) value;
		}
		DataType dt = typeOf(value);
		if (dt == null) {
			return value.toString();
		}
		// Errors while formatting are turned into a marker string, so this method never throws for
		// a non-null value.
		try {
			return dt.toString(value);
		} catch (Throwable t) {
			return "<convert-to-string-error: " + value.toString() + ">";
		}
	}

	/**
	 * Returns the name of the data type of the object. Details of the type can
	 * then be found with the newInstance() method.
	 */
	public static String typeNameOf(Object value) throws Throwable {
		DataType dt = typeOf(value);
		if (dt == null)
			return null;
		return dt.typeName();
	}

	/**
	 * Returns the type of the object.
	 */
	public static DataType typeOf(Object value) {
		if (value == null) {
			return null;
		}
		Class cl = value.getClass();
		// Exact class matches are tried first so a subclass type wins over a supertype registered
		// under an earlier name. The second pass then takes the first assignable type in name
		// order.
		for (DataType dt : _types.values()) {
			if (dt.nativeObjectType() != null
					&& dt.nativeObjectType().equals(cl)) {
				return dt;
			}
		}
		for (DataType dt : _types.values()) {
			if (dt.nativeObjectType() != null
					&& dt.nativeObjectType().isAssignableFrom(cl)) {
				return dt;
			}
		}
		return null;
	}

	private static boolean registerDefaultTypes() {
		add(new BooleanType());
		add(new DateType(Fuzzy.MAYBE));
		add(new EnumerationType());
		add(new FloatType());
		add(new DoubleType());
		add(new IntegerType());
		add(new LongType());
		add(new StringType());
		add(new XmlDocType());
		add(new EmailAddressType());
		add(new IdentifierType());
		add(new ConstantType(null));
		add(new KeywordType());
		add(new HierarchicalIdType());
		add(new NetworkIpAddressType());
		add(new PasswordType());
		add(new UrlType());
		add(new ListOfType());
		return true;
	}

	/**
	 * A TreeMap keeps names sorted, so types() and every values() walk see types in name order. It
	 * is not thread safe: only add() and types() lock, other readers do not.
	 */
	private static Map<String, DataType> _types = new TreeMap<String, DataType>();
	private static Integer _integer = new Integer(0);
	private static Long _long = new Long(0);
	private static String _string = new String();
	/**
	 * Static initializers run in textual order, so this must stay after the _types declaration;
	 * moved above it, add() would put into a null map.
	 */
	private static boolean _reg = registerDefaultTypes();
}
