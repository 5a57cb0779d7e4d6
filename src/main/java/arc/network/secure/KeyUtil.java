package arc.network.secure;

import arc.utils.Base64;

import java.security.Key;

public class KeyUtil {

    public static String convertToBase64(Key key) throws Throwable {
        String alg = key.getAlgorithm();
        byte ec[] = key.getEncoded();
        String ss = "-----BEGIN " + alg + " PRIVATE KEY-----\n";
        ss += Base64.encodeBytes(ec, true) + "\n";
        ss += "-----END " + alg + " PRIVATE KEY-----\n";
        return ss;
    }


}
