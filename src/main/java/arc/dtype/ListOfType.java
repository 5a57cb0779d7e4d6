/*
 * Describes a list whose items are text tokens of one element type, split apart by a separator.
 * valid and value both tokenize with the separator and hand each token to the element type, the
 * first to check it and the second to convert it; attributes and constructFrom write and read the
 * same 'of' and 'separator' pair so a saved type can be rebuilt.
 */
package arc.dtype;

import java.util.StringTokenizer;

/**
 * Represents a list of instances of another type.
 *
 */
public class ListOfType extends DataType {

    public static final int TYPE = 11;

    private DataType _type;
    /**
     * Used as a StringTokenizer delimiter set, so each of its characters separates items on its
     * own and runs of separators yield no empty items.
     */
    private String _separator;

    protected ListOfType() {
    }

    public ListOfType(DataType type, String separator) {
        _type = type;
        _separator = separator;
    }

    public boolean equals(DataType dt) {

        if (!super.equals(dt)) return false;

        ListOfType ot = (ListOfType) dt;

        if (!_separator.equals(ot._separator)) return false;
        if (!_type.equals(ot._type)) return false;

        return true;
    }

    public String[] attributes() {
        return new String[]{
                "of", _type.typeName(),
                "separator", _separator
        };
    }

    public void constructFrom(
            arc.xml.XmlDoc.Element e,
            arc.xml.XmlDocDefinition.Defaults defaults
    ) throws Throwable {
        _type = DataTypeFactory.type(e.value("@of"));
        _separator = e.value("@separator");
    }

    public DataType newInstance() {
        return new ListOfType(_type, _separator);
    }

    public DataType singleValueType() {
        return this;
    }

    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return ListOfType.name();
    }

    public static String name() {
        return "list";
    }

    public boolean valid(String v) {

        // An empty string, or one made only of separator characters, has no tokens and is
        // therefore valid; 'a,,b' with ',' is checked as 'a' and 'b'.
        StringTokenizer st = new StringTokenizer(v, _separator);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (!_type.valid(tok)) return false;
        }
        return true;
    }

    public String validDefinition() {
        return "List of " + _type.typeName() + "(" + _type.validDefinition() + ") separated by '" + _separator + "'";
    }

    public Object value(Object v) throws Throwable {
        // A List is returned unchanged without converting its items. Otherwise, with
        // IntegerType.DEFAULT and ',', "1, 2" splits into "1" and " 2", and the integer type trims
        // the second, giving a Vector of 1 and 2.
        if (v instanceof java.util.List) return v;
        StringTokenizer st = new StringTokenizer(v.toString(), _separator);
        java.util.Vector list = new java.util.Vector(st.countTokens());
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            list.add(_type.value(tok));
        }
        return list;
    }

    public java.util.Collection<arc.xml.XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    public DataType listOfType() {
        return _type;
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        return null;
    }
}
