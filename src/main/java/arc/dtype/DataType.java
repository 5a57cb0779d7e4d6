package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;

/**
 * Abstract base class for data-types.
 * 
 */
public abstract class DataType {

    public static final String RESTRICTION = "restriction";

    ////////////////////////////////////////////////////////////////////////////////
    // equals
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Tests if this data-type has the same type and same restrictions as the
     * input data-type.
     * 
     */
    public boolean equals(DataType dt) {
        // Compares type names only, ignoring case. Subclasses with restrictions call this first
        // and then cast dt. A null dt throws NullPointerException.
        return equals(dt.typeName());
    }
    
    /**
     * Tests if this data-type has the same type as the input typeName
     *
     * @param dt The typename (as derived from a the typeName() method) for which to compare
     * @return true if the this dataType has the same type as the input typeName
     */
    public boolean equals(String dt) {
        // A null dt gives false rather than throwing.
        if ( this.typeName().equalsIgnoreCase(dt) ) {
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Properties
    ////////////////////////////////////////////////////////////////////////////////
    public abstract DataType newInstance();

    /**
     * Codes feed typeRank. BlobType uses 1 and DataSizeType 22, neither listed there, so both rank
     * 0.
     */
    public abstract int type();

    public abstract String typeName();

    public abstract String validDefinition();

    public abstract String[] attributes();
    
    public String[] attributesForDefinition() {
        return attributes();
    }

    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Creation and restrictions
    ////////////////////////////////////////////////////////////////////////////////
    public XmlDocDefinition.Element restrictionDef() {
        return null;
    }

    /**
     * One Defaults object is shared by every single-argument constructFrom call across all types.
     */
    private static final XmlDocDefinition.Defaults DEFAULTS_DEFAULT = new XmlDocDefinition.Defaults();

    public void constructFrom(XmlDoc.Element e)
            throws Throwable {
        constructFrom(e, DEFAULTS_DEFAULT);
    }

    public abstract void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defs)
            throws Throwable;

    public void saveRestrictions(XmlWriter w) throws Throwable {
    }

    public void saveDynamic(XmlWriter w) throws Throwable {
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Values
    ////////////////////////////////////////////////////////////////////////////////

    public String[] xmlAttributesForValue(Object value) {
        return null;
    }
    
    /**
     * The object is converted with toString(Object) first, so validity is judged on its string
     * form.
     */
    public boolean valid(Object v) throws Throwable {
        return valid(toString(v));
    }

    public abstract boolean valid(String v);

    public abstract Object value(Object v) throws Throwable;

    public Object value(Object v, String format) throws Throwable {
        return value(v);
    }

    /**
     * Compute the value of this data type before it is assigned.
     * By default the input is returned unchanged.
     *
     * @param v The input value
     * @return The computed value
     * @throws Throwable Any errors
     */
    public String computeValue(String v) throws Throwable {
        return v;
    }

    public Object formatValue(Object value) throws Throwable {
        return value;
    }

    public abstract String toString(Object o) throws Throwable;

    ////////////////////////////////////////////////////////////////////////////////
    // Those that override
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Is the type a constant ?
     *
     * @return
     */
    public boolean isConstant() {
        return false;
    }

    /**
     * Is the type a leaf type, i.e. not a container type
     *
     * @return
     */
    public boolean isLeafType() {
        return true;
    }

    public boolean isTextType() {
        return false;
    }
    /**
     * Is the type case sensitive
     *
     * @return
     */
    public boolean isCaseSensitive() {
        return true;
    }

    /**
     * Is the data a numeric type, like long, integer, float or decimal.
     *
     * @return true if the data type is represented as a number
     */
    public boolean isNumberType() {
        return false;
    }

    // Its a data type that's used to store a date or time
    public boolean isDateType() {
        return false;
    }

    /**
     * Is the type a sensitive kind of data type that should be suppressed from logs and output.
     *
     * @return true if should be more careful handling in logs.
     */
    public boolean isPasswordOrOtherSensitiveType() {
        return false;
    }

    /**
     * When data values are stored in an index, index and search on a data type suited to the input type
     *
     * @return A data-type suitable for use in an index.
     */
    public abstract DataType indexValueType() throws Throwable;

    /**
     * Create a single value data type to use in storing a single value of this type.
     *
     * @return The single value data-type, or null if there is none
     */
    @Deprecated
    public DataType singleValueType() {
        return null;
    }
    
    /**
     * For a flavour of a DataType, the returned data type describes either the most appropriate
     * Java native object type representing a value of this data-type, or the data-type to be
     * used in its place.
     *
     * @return The native representation of the data-type
     */
    public abstract Class nativeObjectType();

    /**
     * Convert a value of this type to a number. E.g. a Boolean true would be converted to a 1.
     *
     * @return The numeric value, or null if not convertible
     */
    public String convertToNumber(String v) throws Throwable {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Called when a data type is destroyed
    ////////////////////////////////////////////////////////////////////////////////

    public void destroyed() {
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Support methods for sub-classes
    ////////////////////////////////////////////////////////////////////////////////
    protected static String xpath(String base) {
        // e.g. xpath("blob") gives restriction[@base='blob']. base is inserted as given.
        return "restriction[@base='" + base + "']";
    }

    protected static String xpath(String base, String path) {
        return "restriction[@base='" + base + "']/" + path;
    }

    public XmlDoc.Element convertToXML(String ename, Object o) throws Throwable {
        return new XmlDoc.Element(ename, o);
    }

    /**
     * The same type code is never more restrictive. Otherwise this type is more restrictive unless
     * its rank is lower, and equal ranks count as more restrictive. So two unranked types such as
     * 14 and 22 are each more restrictive than the other. For boolean (2, rank 8) against constant
     * (3, rank 9), constant is more restrictive and boolean is not.
     */
    public boolean isMoreRestrictive(DataType dt) {
        if (this.type() == dt.type()) {
            return false;
        }
        int ra = DataType.typeRank(this.type());
        int rb = DataType.typeRank(dt.type());
        if (ra < rb) {
            return false;
        }
        return true;
    }

    /**
     * Adds an optional, repeatable symbol element to re. It holds a required value, an optional
     * description and an optional range whose min and max take mapType values, each with an inc
     * flag.
     */
    protected static void addSymbolicDefn(XmlDocDefinition.Element re, DataType mapType) {
        XmlDocDefinition.Element se = new XmlDocDefinition.Element("symbol", XmlDocType.DEFAULT,
                "A symbolic definition.", 0, Integer.MAX_VALUE);
        se.add(new XmlDocDefinition.Element("value", StringType.DEFAULT,
                "The value of the symbol.",
                1, 1));
        se.add(new XmlDocDefinition.Element("description", StringType.DEFAULT,
                "An arbitrary description for the symbol.",
                0, 1));
        XmlDocDefinition.Element rre = new XmlDocDefinition.Element("range", XmlDocType.DEFAULT,
                "The symbol may represent a range of values", 0, 1);
        XmlDocDefinition.Element me = new XmlDocDefinition.Element("min", mapType, "The minimum value", 0, 1);
        me.add(new XmlDocDefinition.Attribute("inc", BooleanType.DEFAULT,
                "Is value inclusive of the minimum. Defaults to true.",
                1));
        rre.add(me);
        me = new XmlDocDefinition.Element("max", mapType, "The maximum value", 0, 1);
        me.add(new XmlDocDefinition.Attribute("inc", BooleanType.DEFAULT,
                "Is value inclusive of the maximum. Defaults to true.",
                1));
        rre.add(me);
        se.add(rre);
        re.add(se);
    }

    /**
     * Any code not listed ranks 0, the same as 14.
     */
    public static int typeRank(int type) {
        // Rank of each type code; a higher rank is more restrictive
        switch (type) {
            case 2:
                return 8;
            case 3:
                return 9;
            case 4:
                return 5;
            case 5:
                return 2;
            case 7:
                return 1;
            case 8:
                return 6;
            case 9:
                return 3;
            case 10:
                return 7;
            case 14:
                return 0;
            case 18:
                return 4;
        }
        return 0;
    }

    
}
