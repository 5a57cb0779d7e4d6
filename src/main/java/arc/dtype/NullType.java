package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

/**
 * The NullType class defines what is and is not a valid Null type.
 */
public class NullType extends DataType {

    /**
     * Stateless, so newInstance hands back this shared instance.
     */
    public static final NullType DEFAULT = new NullType();
    
    /** Type Id */  
    public static final int TYPE = 13;

    public NullType() {
    }
    
    /**
     * Returns true only for null or an empty string.
     */
    public boolean valid(String v) {
        if (v == null) {
            return true;
        }
        if (v.length() == 0) {
            return true;
        }
        return false;
    }
    
    public String[] attributes() {
        return null;
    }
    
    /**
     * Every input maps to null, whether or not valid accepts it.
     */
    public Object value(Object v) throws Throwable {
        return null;
    }

    /**
     * Provides a description of this Null data type, and its restrictions.
     */
    public String validDefinition() {
        return "no value";
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "null";
    }

     public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    /**
     * Null just returns null. use value() first to verify the object.
     */
    public String toString(Object o) throws Throwable {
        // Always null, even for non-null input.
        return null;
    }

    public DataType newInstance() {
        return DEFAULT;
    }
   
    public DataType singleValueType() {
        return DEFAULT;
    }
    
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    public DataType indexValueType() throws Throwable {
        return this;
    }

    public Class nativeObjectType() {
        // No Java class backs a null value.
        return null;
    }
}
