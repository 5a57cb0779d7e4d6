/*
 * Describes a data type that admits no value. Only null or the empty string pass validation, and
 * both value and toString return null. It has no attributes, restrictions or native class. The
 * shared DEFAULT instance is returned whenever a new or single-value type is requested, and the
 * type reports code 13 and the name "null".
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class UntypedType extends DataType {

    public static final UntypedType DEFAULT = new UntypedType();

    public static final int TYPE = 13;

    @Override
    public boolean valid(String v) {
        // Null and the empty string both count as an absent value. Any other text is rejected,
        // even whitespace such as " ".
        if (v == null) {
            return true;
        }
        if (v.length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public Object value(Object v) throws Throwable {
        return null;
    }

    @Override
    public String validDefinition() {
        return "no value";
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
        return "null";
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    @Override
    public String toString(Object o) throws Throwable {
        return null;
    }

    @Override
    public DataType newInstance() {
        return DEFAULT;
    }

    @Override
    public DataType singleValueType() {
        return DEFAULT;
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
        return null;
    }
}
