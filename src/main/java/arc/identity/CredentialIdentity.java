/*
 * Holds a user name and password as a login identity and moves them to and from XML. describe
 * writes a masked form for display, save writes the password in clear with the login method name,
 * and restore reads both fields back after validating against a shared definition. That definition
 * is empty until initialize adds its two optional fields, so initialize must run before restore
 * can check its input.
 */
package arc.identity;

import arc.dtype.PasswordType;
import arc.dtype.StringType;
import arc.identity.exception.ExLoginIdentityRestore;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

/**
 * User name/password identity, optionally to a particular Mediaflux domain.
 */
@SuppressWarnings("serial")
public abstract class CredentialIdentity extends LoginIdentity {

    /**
     * Shared by all instances and filled only by initialize.
     */
    private static XmlDocDefinition _defn = new XmlDocDefinition();

    private static final String USERNAME_FIELD = "user";
    private static final String USERNAME_FIELD_DESCRIPTION = "Username of the user.";
    private static final String PASSWORD_FIELD = "password";
    private static final String PASSWORD_FIELD_DESCRIPTION = "User's password.";

    private String _user;
    private String _password;

    public CredentialIdentity() {

        this(null, null);
    }

    public CredentialIdentity(String user, String password) {

        _user = user;
        _password = password;
    }

    public String user() {

        return _user;
    }

    public String password() {

        return _password;
    }

    public Type type() {

        return Type.CREDENTIAL;
    }

    public void describe(XmlWriter w) throws Throwable {

        w.push("identity", new String[] { "type", Type.CREDENTIAL.toString() });
        w.add("user", _user);
        // The password is always masked here because describe is what LoginIdentity.toString uses
        // for display.
        w.add("password", "********");
        w.pop();
    }

    public void save(XmlWriter w) throws Throwable {

        // Unlike describe, this identity element carries no type attribute and holds the real
        // password, so this output contains the secret.
        w.push("identity");
        w.add("user", _user);
        w.add("password", _password);
        w.pop();
        /*
         * set method
         */
        LoginMethod lm = loginMethod();
        if (lm != null) {
            w.add("method", loginMethod().name());
        }
    }

    public void restore(XmlDoc.Element e) throws Throwable {

        if (e == null) {
            throw new ExLoginIdentityRestore(
                    "Credential identity restore failed. No credentials were provided.");
        }
        // Both fields allow zero or one occurrence, so validation accepts an element with either
        // one missing.
        _defn.validate(e, false, false);
        _user = e.stringValue("user");
        _password = e.stringValue("password");
    }

    public static String description() {

        return "Vanilla domain-user-password login identity";
    }

    public static XmlDocDefinition definition() {

        return _defn;
    }

    public static void initialize() {

        _defn.add(new XmlDocDefinition.Element(USERNAME_FIELD,
                StringType.DEFAULT, USERNAME_FIELD_DESCRIPTION, 0, 1));
        _defn.add(new XmlDocDefinition.Element(PASSWORD_FIELD,
                PasswordType.DEFAULT, PASSWORD_FIELD_DESCRIPTION, 0, 1));
    }

}
