package arc.identity;

import arc.exception.ThrowableUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlDocWriter;
import arc.xml.XmlWriter;

/**
 * A LoginIdentity contains enough information to allow the user to be uniquely identified by a particular LoginMethod 'provider'.
 * 
 */

@SuppressWarnings("serial")
public abstract class LoginIdentity {

    public static final String MEDIAFLUX_LOGIN_METHOD_NAME = "mediaflux-credential";

    public static interface LoginIdentityResolveCallback {

        public void resolved(String id);
    }

    /**
     * Types of LoginIdentity
     */
    public static enum Type {
        /**
         * Lowercase names are used in XML; fromString matches them ignoring case.
         */
        CERTIFICATE("certificate"), CREDENTIAL("credential"), TOKEN(
                "token");

        private String _value;

        private Type(String val) {

            _value = val;
        }

        public String toString() {

            return _value;
        }

        public static Type fromString(String type) throws Throwable {

            if (StringUtil.equalsIgnoreCase(CERTIFICATE.toString(), type)) {
                return CERTIFICATE;
            } else if (StringUtil.equalsIgnoreCase(CREDENTIAL.toString(),
                    type)) {
                return CREDENTIAL;
            } else if (StringUtil.equalsIgnoreCase(TOKEN.toString(), type)) {
                return TOKEN;
            } else {
                // An unknown or null type is rejected rather than mapped to a default.
                throw new Throwable("Invalid identity type: '" + type + "'");
            }
        }
    }

    public abstract Type type();

    /**
     * Describe the login identity data in full (XML element)
     * 
     * @throws Throwable
     */
    public abstract void describe(XmlWriter w) throws Throwable;

    /**
     * Save the login identity data (as an XML element)
     * 
     * @throws Throwable
     */
    public abstract void save(XmlWriter w) throws Throwable;

    /**
     * Restore the login identity data. This is essentially a hook into the instantiation(s) for the 'external' method and its
     * implementations.
     * 
     * @throws Throwable
     */
    public abstract void restore(XmlDoc.Element e) throws Throwable;

    /**
     * The login method associated with this identity
     * 
     * @return
     */
    public abstract LoginMethod loginMethod();

    /**
     * If the method requires a domain
     * 
     * @return
     */
    public boolean requiresDomain() {

        // Subclasses that do not use a domain override this; only tokens do so here.
        return true;
    }

    /**
     * Produce a human readable String. This may contain sensitive information (eg, a password) so only use when requested (eg, by system
     * administrators).
     */
    public String toString() {

        XmlDocWriter dw = new XmlDocWriter();
        try {
            // describe must not write secrets, since this output may be shown to users.
            describe(dw);
        } catch (Throwable e) {
            ThrowableUtil.rethrowAsUnchecked(e);
        }
        // Checked failures from describe surface as unchecked exceptions.
        return dw.root().toString();
    }

}
