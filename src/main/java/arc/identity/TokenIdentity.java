/*
 * Holds an identity token as a login identity that needs no domain. restore validates the element
 * against a shared definition filled by initialize, in which token is required and auth-key is
 * optional, and reads back only the token. describe shows a masked token, while save writes it
 * whole along with the login method name.
 */
package arc.identity;

import arc.dtype.PasswordType;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

/**
 * Token identity.
 */
@SuppressWarnings("serial")
public abstract class TokenIdentity extends LoginIdentity {

    private static XmlDocDefinition _defn = new XmlDocDefinition();

    private static final String TOKEN_FIELD = "token";
    private static final String TOKEN_FIELD_DESCRIPTION = "Identity token that was created with secure.identity.token.create. If supplied, then this token is used to create a session for the user.";
    private static final String AUTH_KEY_FIELD = "auth-key";
    private static final String AUTH_KEY_FIELD_DESCRIPTION = "Some tokens may have been created with auth keys. Use this field to provide the auth key if your token has one associated with it. Leave blank otherwise.";

    private String _token;

    public TokenIdentity() {

        this(null);
    }

    public TokenIdentity(String token) {

        _token = token;
    }

    public String token() {

        return _token;
    }

    public Type type() {

        return Type.TOKEN;
    }

    public void restore(XmlDoc.Element e) throws Throwable {

        // auth-key passes validation but is not kept by this class.
        _defn.validate(e, false, false);
        _token = e.stringValue("token");
    }

    public void describe(XmlWriter w) throws Throwable {

        // Keeps the first and last three characters around a fixed mask, e.g. 'abcdef12' becomes
        // 'abc********f12'; the token must be non-null with at least three characters.
        int tlen = _token.length();
        w.push("identity", new String[] { "type", Type.TOKEN.toString() });
        w.add("token", _token.substring(0, 3) + "********" + _token.substring(tlen - 3));
        w.pop();

    }

    public void save(XmlWriter w) throws Throwable {

        w.push("identity");
        // The full token is written, so this output contains the secret.
        w.add("token", _token);
        w.pop();
        /*
         * set method
         */
        LoginMethod lm = loginMethod();
        if (lm != null) {
            w.add("method", loginMethod().name());
        }
    }

    /**
     * Overrides the base default of true.
     */
    public boolean requiresDomain() {

        return false;
    }

    @SuppressWarnings("unchecked")
    public static void initialize() {

        _defn.add(new XmlDocDefinition.Element(TOKEN_FIELD, PasswordType.DEFAULT, TOKEN_FIELD_DESCRIPTION, 1, 1));
        _defn.add(new XmlDocDefinition.Element(AUTH_KEY_FIELD, PasswordType.DEFAULT, AUTH_KEY_FIELD_DESCRIPTION, 0, 1));
    }

    public static XmlDocDefinition definition() {

        return _defn;
    }

    public static String description() {

        return "Mediaflux generated token identity.";
    }

}
