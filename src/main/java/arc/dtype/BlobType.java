/*
 * Describes a blob data type whose only restriction is a maximum length, with Integer.MAX_VALUE
 * meaning no limit. constructFrom reads the limit from a length attribute or restriction element,
 * and saveRestrictions writes it back. valid, validDefinition and attributes all use it.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;

public class BlobType
        extends DataType {

    public static final BlobType DEFAULT = new BlobType();

    public static final int TYPE = 1;

    public BlobType() {
        _maxLen = Integer.MAX_VALUE;
    }

    public BlobType(int maxLen) {
        _maxLen = maxLen;
    }

    /**
     * The base check matches type names case-insensitively; two blobs are then equal only when
     * they share the same limit.
     */
    @Override
    public boolean equals(DataType dt) {
        if (!super.equals(dt)) {
            return false;
        }
        BlobType bt = (BlobType) dt;
        if (_maxLen != bt._maxLen) {
            return false;
        }
        return true;
    }

    @Override
    public int type() {
        return TYPE;
    }

    public String typeName() {
        return BlobType.name();
    }

    public static String name() {
        return "blob";
    }

    public int length() {
        return _maxLen;
    }

    @Override
    public String validDefinition() {
        // An unlimited blob prints as Blob, and one limited to 10 prints as Blob[10].
        if (_maxLen == Integer.MAX_VALUE) {
            return "Blob";
        }
        return "Blob[" + _maxLen + "]";
    }

    /**
     * Null is never valid; otherwise the string's char count is compared, so "abc" passes a limit
     * of 3 but not a limit of 2.
     */
    public boolean valid(String v) {
        if (v == null) {
            return false;
        }
        if (v.length() <= _maxLen) {
            return true;
        }
        return false;
    }

    public Object value(Object v) throws Throwable {
        return v;
    }

    public String[] attributes() {
        if (_maxLen == Integer.MAX_VALUE) {
            return null;
        }
        return new String[]{"length", String.valueOf(_maxLen)};
    }

    public boolean hasRestrictions() {
        return true;
    }

    public void saveRestrictions(XmlWriter w) throws Throwable {
        w.push("restriction", new String[]{"base", this.name()});
        w.add("length", _maxLen);
        w.pop();
    }

    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults dv)
            throws Throwable {

        // A length attribute takes precedence. Without it, the value comes from the restriction
        // with base blob and defaults to unlimited. A non-numeric attribute makes parseInt throw.
        XmlDoc.Attribute len = e.attribute("length");
        if (len == null) {
            // Fall back to the <restriction base="blob"><length>... form
            _maxLen = e.intValue(this.xpath(this.name(), "length"), Integer.MAX_VALUE);
        } else {
            _maxLen = Integer.parseInt(len.value());
        }
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    /**
     * The new instance is always unlimited, whatever this instance's length is.
     */
    @Override
    public DataType newInstance() {
        return new BlobType();
    }

    @Override
    public DataType singleValueType() {
        return null;
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public Class nativeObjectType() {
        return null;
    }

    private int _maxLen;

    @Override
    public DataType indexValueType() throws Throwable {
        return this;
    }
}
