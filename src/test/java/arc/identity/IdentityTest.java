/*
 * Checks saving, describing and restoring of credential and token login identities. Small
 * subclasses make the abstract types usable. save writes an "identity" element, restore reads it
 * back into a new object, and toString shows the saved form with secrets masked.
 */
package arc.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import arc.identity.exception.ExLoginIdentityRestore;
import arc.xml.XmlDoc;
import arc.xml.XmlDocWriter;

public class IdentityTest {

	/**
	 * loginMethod returns null because these tests only save and restore.
	 */
	static class Credential extends CredentialIdentity {
		Credential(String user, String password) {
			super(user, password);
		}

		public LoginMethod loginMethod() {
			return null;
		}
	}

	static class Token extends TokenIdentity {
		Token(String token) {
			super(token);
		}

		public LoginMethod loginMethod() {
			return null;
		}
	}

	/**
	 * Saves the identity with an XmlDocWriter and returns the "identity" element under the
	 * writer's root, ready for restore.
	 */
	private static XmlDoc.Element saved(LoginIdentity li) throws Throwable {
		XmlDocWriter w = new XmlDocWriter();
		li.save(w);
		return w.root().element("identity");
	}

	@Test
	void credentialSaveDescribeRestore() throws Throwable {
		// initialize is called before the identity is saved or restored.
		CredentialIdentity.initialize();
		Credential c = new Credential("bob", "secret");
		// The password is shown as eight asterisks; the replaceAll removes the writer's root
		// wrapper before comparing.
		assertEquals("<identity type=\"credential\"><user>bob</user><password>********</password></identity>",
				c.toString().replaceAll("</?root>", ""));

		Credential r = new Credential(null, null);
		r.restore(saved(c));
		assertEquals("bob", r.user());
		assertEquals("secret", r.password());
		// Restoring from a null element throws ExLoginIdentityRestore.
		assertThrows(ExLoginIdentityRestore.class, () -> r.restore(null));
	}

	@Test
	void tokenSaveDescribeRestore() throws Throwable {
		TokenIdentity.initialize();
		Token t = new Token("abcdefghij");
		// The description keeps the first three and last three characters of the token and shows
		// eight asterisks in between, although only four characters are hidden here.
		assertEquals("<identity type=\"token\"><token>abc********hij</token></identity>", t.toString().replaceAll("</?root>", ""));

		Token r = new Token(null);
		r.restore(saved(t));
		assertEquals("abcdefghij", r.token());
		// The token is mandatory.
		assertThrows(Throwable.class, () -> r.restore(new XmlDoc().parse("<identity><auth-key>k</auth-key></identity>")));
	}
}
