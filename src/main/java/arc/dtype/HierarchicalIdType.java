/*
 * A stateless data type whose values are HierarchicalId objects. valid checks text with
 * HierarchicalId.isValid, value parses it with HierarchicalId.parse, and toString gives back the
 * dotted form. newInstance and singleValueType return this same object, and constructFrom reads no
 * settings from XML.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class HierarchicalIdType extends DataType {

    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt))
            return false;
        return true;
    }
    
    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    @Override
    public DataType newInstance() {
        return this;
    }

    @Override
    public DataType singleValueType() {
        return this;
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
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
        return "hierarchical-id";
    }

    @Override
    public boolean valid(String v) {
        return HierarchicalId.isValid(v);
    }

    @Override
    public String validDefinition() {
        return "A hierarchical identifier of the form N.N.N - arbitrary depth";
    }

    /**
     * Existing ids are returned unchanged; other input is parsed from its text and throws
     * ExNotHierarchicalId when malformed.
     */
    @Override
    public Object value(Object v) throws Throwable {
        if (v instanceof HierarchicalId)
            return v;
        return HierarchicalId.parse(v.toString());
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return (Collection<XmlDocDefinition.Attribute>) null;
    }
    
    /**
     * Ids are indexed by their dotted text form, not numerically.
     */
    @Override
    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }
    
    @Override
    public Class nativeObjectType() {
        return HierarchicalId.class;
    }

    public static final HierarchicalIdType DEFAULT = new HierarchicalIdType();
    public static final int TYPE = 18;

}
