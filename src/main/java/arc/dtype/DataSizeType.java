package arc.dtype;

import arc.utils.DataSize;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

/**
 * A type representing a positive integer number of bytes
 * expressed as a number with a units as powers of 1024
 * such as: KB, MB, GB, TB, EB.
 *
 */
public class DataSizeType extends DataType {

    private static final String TYPE = "data-size";

    /**
     * One shared instance: newInstance returns DEFAULT and constructFrom keeps no state, so every
     * use has the same rules.
     */
    private DataSizeType() {
    }

    public static DataSizeType DEFAULT = new DataSizeType();

    public DataType newInstance() {
        return DEFAULT;
    }

////////////////////////////////////////////////////////////////////////////////
// Overrides and implements
////////////////////////////////////////////////////////////////////////////////

    public int type() {
        // This code has no case in DataType.typeRank, so it ranks 0.
        return 22;
    }

    public String typeName() {
        return DataSizeType.TYPE;
    }

    @Override
    public String validDefinition() {
        return "A postive quantity of bytes with a units such KB, MB, GB, TB or EB. (Units are multiples of 1024 not 1000.)";
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defs)
            throws Throwable {
    }

    /**
     * Valid means exactly what DataSize.stringToBytes accepts. Any failure, not just a parse
     * error, yields false.
     */
    @Override
    public boolean valid(String v) {
        if (v == null) {
            return false;
        }
        // Try parsing
        try {
            DataSize.stringToBytes(v);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public Object value(Object v) throws Throwable {
        if (v == null) {
            throw new Exception("Null value cannot be converted to a byte-quantity.");
        }
        // Only Long input is checked for positivity, and zero is rejected. Other inputs are parsed
        // from their string form.
        if (v instanceof Long) {
            if ((Long) v > 0) {
                return v;
            }
            throw new Exception("A byte-quantity must be positive definite.");
        } else {
            return DataSize.stringToBytes(v.toString());
        }
    }

    /**
     * Converts a human readable byte-quantity with any units into an actual integer bytes.
     * Note that this uses units such as KB, MB, etc. in units of 1024.
     *
     * @param v A human readable byte-quantity such as "12.4 GB".
     * @return the bytes as an integer.
     * @throws Throwable Any parse errors
     */
    public static long parseDataSize(String v) throws Throwable {
        if (v == null) {
            throw new Exception("Null value cannot be converted to a byte-quantity.");
        }
        return DataSize.stringToBytes(v);
    }

    @Override
    public String toString(Object o) throws Throwable {
        if (o == null) {
            return null;
        }
        Long v;
        if (o instanceof Long) {
            v = (Long) o;
        } else {
            // Non-Long input must be a plain decimal count: "1024" works, while "1 KB" throws
            // NumberFormatException.
            v = Long.parseLong(o.toString());
        }
        return DataSize.bytesToString(v);
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }

    @Override
    public Class nativeObjectType() {
        return Long.class;
    }
}
