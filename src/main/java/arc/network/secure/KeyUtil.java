/*
 * Turns a key into PEM-style text: its encoded bytes in Base64, between BEGIN and END lines
 * labelled by the key's format.
 */
package arc.network.secure;

import arc.utils.Base64;

import java.security.Key;

public class KeyUtil {

    public static String convertToBase64(Key key) throws Throwable {
        String alg = key.getAlgorithm();
        byte ec[] = key.getEncoded();
        String fmt = key.getFormat();
        // For example, the format "RAW" with the algorithm "RSA" gives the label "RSA PRIVATE
        // KEY".
        String type = "X.509".equals(fmt) ? "PUBLIC KEY" : "PKCS#8".equals(fmt) ? "PRIVATE KEY" : alg + " PRIVATE KEY";
        String ss = "-----BEGIN " + type + "-----\n";
        ss += Base64.encodeBytes(ec, true) + "\n";
        ss += "-----END " + type + "-----\n";
        return ss;
    }


}
