/*
 * Writes trusted entities, secure identities and X509 certificates as XML through an XmlWriter.
 * Each identity becomes an identity element with id and cn attributes. The describe methods nest
 * certificate details built from the subject and issuer names, serial, validity window, public
 * key, signature, key usage flags, and MD5 and SHA-1 fingerprints. Distinguished names are split
 * into attribute elements by a small RFC 2253 tokenizer; numeric OID types get a short name where
 * the local table has one, and their hex-encoded values are decoded when they hold a simple
 * string.
 */
package arc.network.secure;

import arc.clock.SystemClock;
import arc.xml.XmlWriter;

import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class TrustedEntityUtil {

	public static void listTrustedEntities(final XmlWriter w, final Collection<? extends TrustedEntity> identities) throws Throwable {
		if (identities == null) return;
		for (final TrustedEntity identity : identities) {
			list(w, identity);
		}
	}

	/**
	 * Writes a single empty identity element; the cn attribute takes the entity's context.
	 */
	public static void list(final XmlWriter w, final TrustedEntity trustedEntity) throws Throwable {
		w.add("identity", new String[] { "id", trustedEntity.id(), "cn", trustedEntity.context() });
	}

	public static void describeTrustedEntities(final XmlWriter w, final Collection<TrustedEntity> trustedEntities) throws Throwable {
		if (trustedEntities == null) return;
		for (final TrustedEntity trustedEntity : trustedEntities) {
			describe(w, trustedEntity);
		}
	}

	public static void describe(final XmlWriter w, final TrustedEntity trustedEntity) throws Throwable {
		w.push("identity", new String[] { "id", trustedEntity.id(), "cn", trustedEntity.context() });
		final X509Certificate certificate = trustedEntity.certificate();
		if (certificate != null) {
			w.push("certificate");
			describe(w, certificate);
			w.pop();
		}
		w.add("valid", trustedEntity.isValid());
		w.pop();
	}

	public static void describeSecureIdentities(final XmlWriter w, final Collection<SecureIdentity> identities) throws Throwable {
		if (identities == null) return;
		for (final SecureIdentity identity : identities) {
			describe(w, identity);
		}
	}

	public static void describe(final XmlWriter w, final SecureIdentity secureIdentity) throws Throwable {
		w.push("identity", new String[] { "id", secureIdentity.id(), "cn", secureIdentity.context() });
		final Key key = secureIdentity.key();
		if (key != null) {
			w.push("key");
			w.add("algorithm", key.getAlgorithm());
			w.add("format", key.getFormat());
			w.pop();
		}
		final X509Certificate[] certificateChain = secureIdentity.certificateChain();
		if (certificateChain != null) {
			for (final X509Certificate chainCertificate : certificateChain) {
				w.push("certificate");
				describe(w, chainCertificate);
				w.pop();
			}
		}
		w.add("valid", secureIdentity.isValid());
		w.pop();
	}

	public static void describe(final XmlWriter w, final X509Certificate certificate) throws Throwable {
		w.push("subject");
		describe(w, certificate.getSubjectX500Principal());
		w.pop();

		// Serial as upper-case hex; for example, 255 becomes "FF".
		w.add("serial", certificate.getSerialNumber().toString(16).toUpperCase());

		w.push("validity");
		w.add("from", certificate.getNotBefore());
		w.add("to", certificate.getNotAfter());
		final boolean valid = CertificateUtil.isValid(certificate);
		if (valid) {
			// Whole days left until notAfter, truncated by integer division; for example, 36 hours
			// remaining gives 1.
			final long days = (certificate.getNotAfter().getTime() - SystemClock.currentTimeMillis()) / (1000 * 60 * 60 * 24);
			w.add("valid", new String[] { "remaining", String.valueOf(days) }, true);
		}
		else {
			w.add("valid", false);
		}
		w.pop();

		final PublicKey publicKey = certificate.getPublicKey();
		if (publicKey != null) {
			w.push("key");
			w.add("algorithm", publicKey.getAlgorithm());
			w.add("format", publicKey.getFormat());
		}

		w.push("signature");
		w.add("algorithm", certificate.getSigAlgName());
		final byte[] signature = certificate.getSignature();
		// Length in bits; for example, a 256-byte signature reports 2048.
		w.add("length", signature.length * 8);
		w.pop();

		w.pop(); // for key
		
		// getKeyUsage returns null when the certificate has no key usage extension; the bit
		// positions follow the X.509 KeyUsage order.
		final boolean[] usage = certificate.getKeyUsage();
		if (usage != null) {
			if (usage[0]) w.add("usage", "digitalSignature");
			if (usage[1]) w.add("usage", "nonRepudation");
			
			if (usage[2]) w.add("usage", "keyEncipherment");
			if (usage[3]) w.add("usage", "dataEncipherment");
			if (usage[4]) w.add("usage", "keyAgreement");
			if (usage[5]) w.add("usage", "keyCertSign");
			if (usage[6]) w.add("usage", "cRLSign");
			if (usage[7]) w.add("usage", "encipherOnly");
			if (usage[8]) w.add("usage", "decipherOnly");
		}
		
		w.push("issuer");
		describe(w, certificate.getIssuerX500Principal());
		w.pop();

		w.push("fingerprint");	
		// Both digests are taken over the full DER encoding of the certificate.
		final byte[] encoded = certificate.getEncoded();
		MessageDigest md;
		md = MessageDigest.getInstance("MD5");
		w.add("md5", toHexString(md.digest(encoded)));
		md = MessageDigest.getInstance("SHA-1");
		w.add("sha-1", toHexString(md.digest(encoded)));
		w.pop();
	}
	
	/**
	 * Splits a name on unescaped commas. A backslash makes the next comma or backslash literal and
	 * is itself dropped, so "CN=a\,b,O=c" gives ["CN=a,b", "O=c"]. Empty tokens between commas are
	 * kept, but an empty trailing token is not added.
	 */
	private static List<String> principleTokens(final String p) {
		final List<String> tokens = new ArrayList<String>();
		boolean escape = false;
		final StringBuffer sb = new StringBuffer();
		for(int i=0;i<p.length();i++) {
			final char ch = p.charAt(i);
			if(ch == '\\') {
				if(escape) {
					sb.append("\\");
					escape = false;
				}
				else {
					escape = true;
				}
			}
			else if(ch == ',') {
				if(escape) {
					sb.append(",");
					escape = false;
				}
				else {
					tokens.add(sb.toString());
					sb.setLength(0);
				}
			}
			else {
				sb.append(ch);
			}
		}
		if(sb.length() > 0) tokens.add(sb.toString());
		return tokens;
	}

	private static void describe(final XmlWriter w, final X500Principal principal) throws Throwable {
		final Map<String,String> oidNames = new HashMap<String,String>();
		oidNames.put("1.2.840.113549.1.9.1", "E");
		String name;
		String value;
		
		// In RFC 2253 form, attribute types without a keyword are written as dotted OIDs, and
		// their values as '#' followed by the hex of the encoded value, which decodeValue handles.
		String n = principal.getName(X500Principal.RFC2253);
		final List<String> tokens = principleTokens(n);
		for(final String t : tokens) {
			if(t == null) continue;
			final int idx = t.indexOf('=');
			if(idx == -1) continue;
			name = t.substring(0, idx);
			value = t.substring(idx+ 1);
			final String oid;
			// A numeric type not in the table is written with a null name and its raw value; a
			// mapped one gets the short name and its value decoded.
			if(isOID(name)) {
				oid = name;
				final String mappedName = oidNames.get(name);
				if(mappedName == null) {
					name = null;
				}
				else {
					name = mappedName;
					final String dv = decodeValue(value);
					if(dv != null) value = dv;
				}
			}
			else {
				oid = null;
			}

      w.add("attribute", new String[] { "name", name, "oid", oid }, value);
		}
  }
	
	/**
	 * Accepts only digits and dots, so an empty string also counts as an OID.
	 */
	private static boolean isOID(final String type) {
		for(int i=0;i<type.length();i++) {
			final char ch = type.charAt(i);
			if(ch == '.') continue;
			if(Character.isDigit(ch)) continue;
			return false;
		}
		return true;
	}
	
	private static String decodeValue(String value) {
		if(value.startsWith("#")) {
			value = value.substring(1);
			value = decodeHexString(value);
		}
		
		return value;
	}
	
	/**
	 * Reads two hex digits per byte, so "0A1B" gives the bytes 0x0A and 0x1B. If the bytes are not
	 * a handled encoding, it returns the hex text without its leading '#'.
	 */
	private static String decodeHexString(final String value) {
		byte[] data = new byte[value.length() / 2];
		int index = 0;
		for(int i=0;i<value.length();i+=2) {
			String hs = new String();
			hs += value.charAt(i);
			hs += value.charAt(i+1);
			final int hv = Integer.parseInt (hs, 16);
			data[index++] = (byte)hv;
		}
		
		final String val = decodeASN1DER(data);
		if(val == null) return value;
		return val;
	}
	
	private static String decodeASN1DER(final byte[] data) {
    // Only a leading 0x16 tag is handled: the next byte is taken as the content length, and a
    // String is built with the platform charset from that many bytes after the two header bytes.
    // Any other tag returns null.
    switch(data[0]) {
    case 0x16:
    	final int length = data[1];
    	return new String(data,2,length);
    }
    return null;
	}

	/**
	 * Colon-separated upper-case hex with two digits per byte; for example, {0x0A, 0xFF} gives
	 * "0A:FF".
	 */
	public static String toHexString(final byte[] b) {
		final StringBuffer hexString = new StringBuffer();
		String hs;
		for ( int i=0; i<b.length; i++) {
			if(i > 0) hexString.append(":");
			hs = Integer.toHexString(0xFF & b[i]);
			if(hs.length() == 1) hexString.append("0");
			hexString.append(hs);
		}
		return hexString.toString().toUpperCase();
	}
}
