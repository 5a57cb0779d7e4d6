/*
 * Defines a URL data type whose values are checked only by their scheme prefix. An instance with
 * no protocol list accepts a fixed set of default schemes plus whatever ProtocolConfig.valid
 * accepts. If constructFrom reads a restriction element, its list replaces the defaults entirely.
 * saveRestrictions writes that list back in the element shape that restrictionDef describes, and
 * validDefinition renders the active schemes as a readable pattern. Values pass through value
 * unchanged and are indexed as strings.
 */
package arc.dtype;

import arc.protocols.ProtocolConfig;
import arc.utils.CollectionUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.List;

public class UrlType extends DataType {

    public static final UrlType DEFAULT = new UrlType();

    public static final int TYPE = 15;

    private static final String[] DEFAULT_PROTOCOLS = new String[] {
            "http", "https", "file", "folder", "dods", "doi", "udp", "s3",
            "nfs"
    };

    /**
     * Null means unrestricted, so the default schemes apply. A non-null list is the complete set
     * of accepted schemes; if it is empty, no value validates.
     */
    private Collection<String> _protocols = null;

    public UrlType() {
    }

    public UrlType(List<String> protocols) {
        _protocols = protocols;
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // Looks up the child element at the path built from name(). When that element is absent,
        // any existing protocol list is left in place.
        XmlDoc.Element re = e.element(xpath(name()));
        if (re != null) {
            _protocols = re.values("protocol");
        }
    }

    @Override
    public void saveRestrictions(XmlWriter w) throws Throwable {
        // An unrestricted type writes nothing, so reloading it leaves the protocol list null.
        if (_protocols == null) {
            return;
        }
        w.push("restriction", new String[] { "base",
                typeName() });
        for (String p : _protocols) {
            w.add("protocol", p);
        }
        w.pop();
    }

    @Override
    public DataType newInstance() {
        // Returns a fresh unrestricted instance, so this instance's protocol restriction is not
        // carried over.
        return new UrlType();
    }

    @Override
    public DataType singleValueType() {
        return StringType.DEFAULT.singleValueType();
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
        return "url";
    }

    @Override
    public boolean valid(String v) {
        // A value matches when it begins with a scheme followed by a colon. For example,
        // "s3:bucket/key" matches "s3" but "s3bucket" does not. The comparison is case-sensitive,
        // and v must be non-null because startsWith is called on it.
        if (_protocols == null) {
            for (String p : DEFAULT_PROTOCOLS) {
                if (v.startsWith(p + ":")) {
                    return true;
                }
            }
            // ProtocolConfig is consulted only when no explicit list is set, so configured
            // protocols never widen an explicit restriction.
            if (ProtocolConfig.valid(v)) {
                return true;
            }
        } else {
            for (String p : _protocols) {
                if (v.startsWith(p + ":")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public XmlDocDefinition.Element restrictionDef() {
        XmlDocDefinition.Element re = new XmlDocDefinition.Element("restriction",
                XmlDocType.DEFAULT, "URL restriction.", 0, 1);
        re.add(new XmlDocDefinition.Attribute("base",
                new ConstantType(typeName()), null, 1));
        re.add(new XmlDocDefinition.Element("protocol", StringType.DEFAULT, "Supported protocol.",
                0, Integer.MAX_VALUE));
        return re;
    }

    @Override
    public String validDefinition() {
        String vd = "URL of the form [";
        if (_protocols == null) {
            boolean first = true;
            for (String p : DEFAULT_PROTOCOLS) {
                if (first) {
                    first = false;
                } else {
                    vd += ", ";
                }
                vd += p;
                // A colon is appended only when the entry lacks one, so both "http" and "http:"
                // render as "http:<path>".
                if (!p.endsWith(":")) {
                    vd += ":";
                }
                vd += "<path>";
            }
            Collection<String> protos = ProtocolConfig.protocols();
            if (CollectionUtil.isNotEmpty(protos)) {
                for (String proto : protos) {
                    vd += ", " + proto + ":<path>";
                }
            }
        } else {
            boolean first = true;
            for (String p : _protocols) {
                if (first) {
                    first = false;
                } else {
                    vd += ", ";
                }
                vd += p;
                if (!p.endsWith(":")) {
                    vd += ":";
                }
                vd += "<path>";
            }
        }

        vd += "]";
        return vd;
    }

    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public DataType indexValueType() throws Throwable {
        return StringType.DEFAULT;
    }

    @Override
    public Class nativeObjectType() {
        return null;
    }
}
