/*
 * A stateless data type for Fuzzy values. Text is accepted when it matches one of the four
 * lowercase constants in any case, and value maps that text to the enum constant. newInstance and
 * singleValueType return the instance itself, so instances are shared, and constructFrom reads
 * nothing from XML.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class FuzzyType extends DataType {
    
    public boolean equals(DataType dt) {
        if (!super.equals(dt))
            return false;
        return true;
    }
    
    public String[] attributes() {
        return null;
    }

    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    public DataType newInstance() {
        return this;
    }

    public DataType singleValueType() {
        return this;
    }
    
    /**
     * For a Fuzzy this gives the upper-case enum name such as "YES", which value accepts back
     * because matching ignores case.
     */
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    public int type() {
        return TYPE;
    }

    public String typeName() {
        return name();
    }

    public static String name() {
        return "fuzzy";
    }

    public boolean valid(String v) {

        if (v.equalsIgnoreCase(FuzzyType.YES))
            return true;

        if (v.equalsIgnoreCase(FuzzyType.NO))
            return true;

        if (v.equalsIgnoreCase(FuzzyType.MAYBE))
            return true;

        if (v.equalsIgnoreCase(FuzzyType.UNKNOWN))
            return true;

        return false;
    }

    public String validDefinition() {
        return "One of the following possible values: [" + YES + "," + NO + "," + MAYBE + "," + UNKNOWN + "]";
    }

    /**
     * Enum values are returned unchanged; other input is matched by its toString text, so "Maybe"
     * yields MAYBE, and anything else throws listing the accepted words.
     */
    public Object value(Object v) throws Throwable {
        if (v instanceof Fuzzy)
            return v;
        String f = v.toString();
        if (f.equalsIgnoreCase(FuzzyType.YES))
            return Fuzzy.YES;

        if (f.equalsIgnoreCase(FuzzyType.NO))
            return Fuzzy.NO;

        if (f.equalsIgnoreCase(FuzzyType.MAYBE))
            return Fuzzy.MAYBE;

        if (f.equalsIgnoreCase(FuzzyType.UNKNOWN))
            return Fuzzy.UNKNOWN;

        throw new Exception("Invalid fuzzy value. Expected one of: [" + YES + "," + NO + "," + MAYBE + "," + UNKNOWN
                + "], found: " + f);
    }
    
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return (Collection<XmlDocDefinition.Attribute>) null;
    }

    /**
     * Values are indexed by their text form.
     */
    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }
    
    public Class nativeObjectType() {
        return Fuzzy.class;
    }

    public static final FuzzyType DEFAULT = new FuzzyType();

    public static final int TYPE = 19;

    /**
     * These words are the Fuzzy constant names in lower case, which keeps Fuzzy.fuzzy and value in
     * agreement.
     */
    public static final String YES = "yes";
    public static final String NO = "no";
    public static final String MAYBE = "maybe";
    public static final String UNKNOWN = "unknown";
}
