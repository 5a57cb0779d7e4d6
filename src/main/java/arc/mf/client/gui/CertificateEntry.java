/*
 * Holds a key store private-key entry with its alias, key store type and display label. toString
 * shows the label, and equality compares aliases, including against a plain String.
 */
package arc.mf.client.gui;

import arc.utils.StringUtil;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class CertificateEntry {
    private String _alias;
    private String _keyStoreType;
    private KeyStore.PrivateKeyEntry _pke;
    private String _label;

    public CertificateEntry(String alias,  String label, String keyStoreType,
            KeyStore.PrivateKeyEntry pke) {

        _alias = alias;
        _label = label;
        _keyStoreType = keyStoreType;
        _pke = pke;
    }

    public String toString() {

        return _label;
    }


    public String alias() {

        return _alias;
    }

    public String keyStoreType() {

        return _keyStoreType;
    }

    public KeyStore.PrivateKeyEntry privateKeyEntry() {

        return _pke;
    }

    public boolean isX509V3() {

        // Requires the entry's certificate to be an X509Certificate; any other type makes this
        // cast throw ClassCastException.
        X509Certificate cert = (X509Certificate) _pke.getCertificate();

        return ((cert.getVersion() == 3) ? true : false);
    }

    public boolean equals(Object o) {

        // A null argument equals this entry only when this entry's alias is also null.
        if (o == null) {

            if (_alias == null) {
                return true;
            }

            return false;
        }

        if (o instanceof String) {

            String os = (String)o;

            return StringUtil.equals(_alias, os);
        }

        // Any argument that is neither null nor a String is cast, so it must be a CertificateEntry
        // or a ClassCastException is thrown.
        CertificateEntry se = (CertificateEntry)o;

        return StringUtil.equals(_alias, se.alias());
    }

}
