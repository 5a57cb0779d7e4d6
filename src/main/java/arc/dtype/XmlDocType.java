/*
 * Represents an XML document data type. Every string passes valid, so well-formedness is checked
 * only when value parses text into an XmlDoc. A parse failure there becomes ExInvalid, carrying
 * the input and the parser's message. isValidXmlDocument runs the same parse but reports the
 * outcome as a boolean. The type is not a leaf and indexes as itself.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.StringReader;
import java.util.Collection;

public class XmlDocType extends DataType {

    public static final XmlDocType DEFAULT = new XmlDocType();

    public static final int TYPE = 16;

    /**
     * The message embeds the entire input text, however long the document is.
     */
    public static class ExInvalid extends Throwable {
        public ExInvalid(String doc, String error) {
            super("Cannot convert '" + doc + "' to data type " + name() + ": " + error);
        }
    }

    @Override
    public boolean valid(String v) {
        return true;
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public Object value(Object v) throws Throwable {
        // An already-parsed XmlDoc is returned as the same object. Anything else goes through
        // toString, so a null argument fails before the try block instead of becoming ExInvalid.
        if (v instanceof XmlDoc) {
            return v;
        }

        String xdoc = v.toString();
        try {
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(xdoc));
            return doc;
        } catch (Throwable t) {
            throw new ExInvalid(xdoc, t.getLocalizedMessage());
        }
    }

    public boolean isValidXmlDocument(String value) {
        try {
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(value));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String validDefinition() {
        return "XML document fragment";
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
        return "document";
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public DataType newInstance() {
        return DEFAULT;
    }

    @Override
    public DataType singleValueType() {
        return StringType.DEFAULT;
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public boolean isLeafType() {
        return false;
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
