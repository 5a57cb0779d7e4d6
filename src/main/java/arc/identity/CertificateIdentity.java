package arc.identity;

import arc.exception.ThrowableUtil;
import arc.network.NetworkContext;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;
import arc.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * Resolve the user identity from the certificate of the command issuer.
 */

@SuppressWarnings("serial")
public abstract class CertificateIdentity extends LoginIdentity {

    /**
     * Empty definition: certificate identities take no configuration fields.
     */
    private static XmlDocDefinition _defn = new XmlDocDefinition();

    /**
     * peer certificate chain.
     */
    private X509Certificate[] _certChain;

    public Type type() {

        return Type.CERTIFICATE;
    }

    /**
     * Copies the peer chain from the current network context, so it must be built on the thread
     * handling the request.
     */
    public CertificateIdentity() {

        try {
            /*
             * Get the peer certificates from the network context.
             */
            Certificate[] certs = NetworkContext.peerCertificateChain();
            // Without peer certificates the chain stays null, and the SAN lookups return null.
            if (certs != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                _certChain = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i++) {
                    // Each certificate is re-parsed from its encoding so every entry is an
                    // X509Certificate.
                    _certChain[i] = (X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(certs[i].getEncoded()));
                }
            }
        } catch (Throwable t) {
            // Checked failures are turned into unchecked ones so the no-arg constructor declares
            // none.
            ThrowableUtil.rethrowAsUnchecked(t);
        }
    }


    /**
     * Returns the Subject Alternative Names of the first certificate in the chain.
     * 
     * @return the subject alternative names, or null if there is no certificate chain
     * @throws Throwable
     */
    public Collection<List<?>> subjectAlternativeNames() throws Throwable {

        return subjectAlternativeNames(0);
    }


    /**
     * Returns the Subject Alternative Names of the certificate at the specified index.
     * 
     * @param idx
     *            the index of the certificate in the chain
     * @return the subject alternative names, or null if there is no certificate chain
     * @throws Throwable
     */
    private Collection<List<?>> subjectAlternativeNames(int idx)
            throws Throwable {

        if (_certChain == null) {
            return null;
        }
        // Index 0 is the peer's own certificate; the result may be null if it has no SAN
        // extension.
        return _certChain[idx].getSubjectAlternativeNames();
    }

    @Override
    public void describe(XmlWriter w) throws Throwable {
        /*
         * Nothing to describe.
         */
    }

    @Override
    public void save(XmlWriter w) throws Throwable {
        /*
         * set method
         */
        LoginMethod lm = loginMethod();
        if (lm != null) {
            // Only the login method name is saved; the certificate itself is taken again from the
            // connection.
            w.add("method", lm.name());
        }
    }

    @Override
    public void restore(XmlDoc.Element e) throws Throwable {
        // Nothing to do
    }

    public static void initialize() {
        // Nothing to do
    }

    public static XmlDocDefinition definition() {
        return _defn;
    }

    public static String description() {
        return "It is used to authenticate users by mapping their certificate to a domain user. This login identity type requires 'domain'.";
    }

}
