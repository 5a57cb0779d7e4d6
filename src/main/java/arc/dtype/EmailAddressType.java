/*
 * Defines a string type for e-mail addresses whose only test is that the text contains an '@'.
 * Both valid and validate use isValidAddress, and validate throws ExInvalid on failure. Values are
 * stored and printed unchanged and are indexed as plain strings.
 */
package arc.dtype;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.util.Collection;

public class EmailAddressType extends DataType {
    public static final EmailAddressType DEFAULT = new EmailAddressType();

    public static final int TYPE = 7;

    public static class ExInvalid extends Exception {
        public ExInvalid(String addr) {
            super(addr + " is not an e-mail address. An e-mail address is of the form recipient@domain");
        }
    }

    @Override
    public String toString(Object o) throws Throwable {
        return o.toString();
    }

    @Override
    public boolean valid(String v) {
        return isValidAddress(v);
    }

    @Override
    public String[] attributes() {
        return null;
    }

    @Override
    public Collection<XmlDocDefinition.Attribute> attributeDefs() {
        return null;
    }

    @Override
    public DataType newInstance() {
        // The type holds no state, so the shared DEFAULT instance is returned instead of a new
        // object.
        return DEFAULT;
    }

    @Override
    public Object value(Object v) throws Throwable {
        return v;
    }

    @Override
    public String validDefinition() {
        return "E-mail address of the form recipient@domain";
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
        return "email-address";
    }

    @Override
    public void constructFrom(XmlDoc.Element e, XmlDocDefinition.Defaults defaults) throws Throwable {
        // No restrictions to restore.
    }

    @Override
    public DataType singleValueType() {
        return StringType.DEFAULT.singleValueType();
    }

    public static boolean isValidAddress(String addr) {
        // An '@' at any position counts, so "@" alone or "a@" pass; a null argument throws
        // NullPointerException.
        int idx = addr.indexOf('@');
        if (idx == -1)
            return false;
        else
            return true; // Only checks for the presence of '@'
    }

    /**
     * Throws ExInvalid, whose message quotes the address, when isValidAddress rejects it.
     */
    public static void validate(String addr) throws Throwable {
        if (isValidAddress(addr))
            return;
        else
            throw new ExInvalid(addr);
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
