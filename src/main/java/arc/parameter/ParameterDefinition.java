package arc.parameter;

import arc.dtype.DataType;
import arc.xml.XmlWriter;

/**
 * A single named, typed parameter that may occur at most once.
 */
public class ParameterDefinition {
    private String _name;
    private DataType _type;
    private String _desc;
    private boolean _mandatory;

    public ParameterDefinition(String name, DataType type,
            String desc, boolean mandatory) {
        _name = name;
        _type = type;
        _desc = desc;
        _mandatory = mandatory;
    }

    /**
     * Returns parameter name
     *
     * @return Parameter name
     */
    public String name() {
        return _name;
    }

    /**
     * Returns parameter description
     *
     * @return Parameter description
     */
    public String description() {
        return _desc;
    }

    /**
     * Returns parameter type
     *
     * @return Parameter type
     */
    public DataType type() {
        return _type;
    }

    /**
     * Return the minimum number of occurrences of parameter elements.
     *
     * @return Minimum occurance.
     */
    public int minOccurs() {
        // Mandatory maps to a minimum of one occurrence, optional to zero.
        return _mandatory ? 1 : 0;
    }

    /**
     * Return the maximum number of occurrences of parameter elements.
     * Always 1.
     *
     * @return Maximum occurance.
     */
    public int maxOccurs() {
        return 1;
    }

    /**
     * Describes the parameter definition to given XML writer.
     *
     * @param writer Xml writer
     * @throws Throwable If an exception occurs.
     */
    public void describe(XmlWriter writer) throws Throwable {
        // Opens a parameter element; restrictions and description are written inside it before pop
        // closes it.
        writer.push("parameter", new String[]{"name", _name,
                "type", _type.typeName(),
                "min-occurs", Integer.toString(minOccurs()),
                "max-occurs", Integer.toString(maxOccurs())});
        _type.saveRestrictions(writer);
        writer.add("description", _desc);
        writer.pop();
    }
}
