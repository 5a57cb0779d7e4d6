/*
 * Describes a data type that accepts exactly one fixed string. The value comes from the
 * constructor or from restriction/value in constructFrom, and saveRestrictions writes it back. It
 * is the only input that valid accepts.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

public class ConstantType
        extends DataType {

    public static final int TYPE = 3;

    public ConstantType(String value) {
        _value = value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * After the case-insensitive type-name check, the stored values must match exactly.
     */
    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt)) {
            return false;
        }
        ConstantType ot = (ConstantType) dt;
        if (!_value.equals(ot._value)) {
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
        return ConstantType.name();
    }

    public static String name() {
        return "constant";
    }

    @Override
    public boolean isTextType() {
        return true;
    }

    @Override
    public String validDefinition() {
        return "constant value: " + _value;
    }

    @Override
    public boolean valid(String v) {
        // Comparison is case-sensitive: a constant "A" rejects "a", and null is always rejected.
        if (v == null) {
            return false;
        }
        return (v.equals(_value));
    }

    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public XmlDocDefinition.Element restrictionDef() {
        // Declares the restriction element, with a base attribute fixed to the type name and a
        // value element holding the string.
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction", XmlDocType.DEFAULT,
                "Constant restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base",
                new ConstantType(this.name()),
                null, 0));
        re.add(new XmlDocDefinition.Element("value", StringType.DEFAULT,
                "The value of the constant.",
                1, 1));
        return re;
    }

    @Override
    public void saveRestrictions(XmlWriter w) throws Throwable {
        // Writes the literal base "constant", the same string that name returns, followed by the
        // stored value.
        w.push("restriction", new String[]{"base", "constant"});
        w.add("value", _value);
        w.pop();
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults dv)
            throws Throwable {

        // The path does not filter on the restriction's base attribute.
        _value = e.stringValue("restriction/value");
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public DataType newInstance() {
        // The value stays null until constructFrom sets it.
        return new ConstantType((String) null);
    }

    @Override
    public DataType singleValueType() {
        // Single values map to LongType, while index values use StringType.
        return LongType.DEFAULT;
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }

    @Override
    public Class nativeObjectType() {
        return null;
    }

    private String _value;
}
