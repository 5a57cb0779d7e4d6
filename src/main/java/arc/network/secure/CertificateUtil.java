package arc.network.secure;

import arc.clock.SystemClock;
import arc.utils.Base64;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class with convenient certificate-related methods.
 *
 * <p>In particular, the class provides methods to convert certificate strings such as those found in configuration
 * entries or delivered by a certificate signing request.
 *
 */
public class CertificateUtil {

    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";
    private static final String BEGIN_TRUSTED_CERT = "-----BEGIN TRUSTED CERTIFICATE-----";
    private static final String END_TRUSTED_CERT = "-----END TRUSTED CERTIFICATE-----";
    private static final String BEGIN_X509_CERT = "-----BEGIN X509 CERTIFICATE-----";
    private static final String END_X509_CERT = "-----END X509 CERTIFICATE-----";

    /**
     * (?s) lets "." match across line breaks, and the lazy .+? stops each match at the nearest end
     * marker, so several concatenated PEM blocks match one by one.
     */
    private static final Pattern CERT_PATTERN = Pattern.compile(String.format("(?s)%s.+?%s|%s.+?%s|%s.+?%s",
            BEGIN_CERT, END_CERT,
            BEGIN_TRUSTED_CERT, END_TRUSTED_CERT,
            BEGIN_X509_CERT, END_X509_CERT));


    /**
     * Validates one or more certificates by calling their `checkValidity` method.
     * If validation fails, a runtime exception will be thrown.
     *
     * @param certificates The certificates to validate
     */
    public static void validateCertificate(X509Certificate... certificates) {
        // An empty argument list is treated as invalid instead of passing vacuously.
        if (certificates.length == 0) {
            throw new ExCertificateProblem("Certificate not valid: no certficates supplied.");
        }

        for (X509Certificate certificate : certificates) {
            try {
                certificate.checkValidity();
            } catch (Exception e) {
                throw new ExCertificateProblem("Certificate not valid", e);
            }
        }
    }

    /**
     * Validates one or more certificates.
     * 
     * @param certificates The certificates to validate
     * @return True if the certificates are valid; False otherwise
     */
    public static boolean isValid(X509Certificate[] certificates) {
        // A null array is invalid, but an empty array is valid because no element fails.
        if (certificates == null) return false;
        for (X509Certificate xc: certificates)
            if (!isValid(xc)) return false;
        return true;
    }

    /**
     * Validates a certificate.
     * 
     * @param certificate The certificate to validate
     * @return True if the certificate is valid; False otherwise
     */
    public static boolean isValid(X509Certificate certificate) {
        return isValid(certificate,SystemClock.currentTimeMillis());
    }

    /**
     * Validates a certificate at a given time.
     * 
     * @param certificate The certificate to validate
     * @param atTime The time (in milliseconds) for which containment should be checked
     * @return True if the certificate is valid; False otherwise
     */
    public static boolean isValid(X509Certificate certificate,long atTime) {
        // Both bounds are inclusive. Valid means notBefore <= atTime <= notAfter, and a null
        // certificate is never valid.
        return (certificate != null) &&
               (certificate.getNotBefore().getTime() <= atTime) &&
               (certificate.getNotAfter().getTime() >= atTime);
    }

    /**
     * @return The context that is wrapped by a certificate.
     * @param certificate The certificate to interrogate
     */
    public static String contextFor(X509Certificate certificate) {
        // The last CN in the RFC2253 string wins. Returns null if there is no CN. Splitting on
        // every comma also splits escaped commas inside a value.
        String sdn = certificate.getSubjectX500Principal().getName("RFC2253");

        String context = null;
        StringTokenizer tokenizer = new StringTokenizer(sdn,",");
        while (tokenizer.hasMoreTokens()) {
            String kvp = tokenizer.nextToken();
            int idx = kvp.indexOf('=');
            if (idx != -1) {
                String k = kvp.substring(0,idx).trim();
                if (k.equalsIgnoreCase("CN")) {
                    context = kvp.substring(idx + 1);
                }
            }
        }

        return context;
    }

    /**
     * @return The context that is wrapped by an array of certificates.
     * Note that this is the context associated with the _first_ certificate in the array.
     *
     * @param certificates The certificates to interrogate
     */
    public static String contextFor(X509Certificate... certificates) {
        // Only the first certificate in the array is used. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return contextFor(certificates[0]);
    }

    /**
     * Converts an array of Certificate to an array of X509Certificate.
     *
     * @param certificates The certificates to convert
     * @return The array of X509Certificate
     */
    public static X509Certificate[] asX509CertificateChain(Certificate[] certificates) {
        if (certificates == null) return null;
        X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            // Throws ClassCastException if any element is not an X509Certificate.
            x509Certificates[i] = (X509Certificate) certificates[i];
        }

        return x509Certificates;
    }

    /**
     * Converts a collection of Certificate to an array of X509Certificate.
     *
     * @param certificates The collection of certificates to convert
     * @return The array of X509Certificate
     */
    public static X509Certificate[] asX509CertificateChain(Collection<? extends Certificate> certificates) {
        if (certificates == null) return null;
        List<X509Certificate> x509Certificates = new ArrayList<X509Certificate>(certificates.size());
        for (Certificate certificate : certificates) {
            x509Certificates.add((X509Certificate) certificate);
        }

        return x509Certificates.toArray(new X509Certificate[]{});
    }

    /**
     * Converts an arbitrary string representation of one or more certificates to proper certificate
     * instances.
     *
     * @param specification The string specification
     * @return The array of X509Certificate
     */
    public static X509Certificate[] getCertificates(String specification) {
        // Text outside the BEGIN/END markers is dropped before parsing, so surrounding prose in
        // configuration entries is tolerated.
        String spec = filterOtherFromCertificates(specification);

        ByteArrayInputStream input = new ByteArrayInputStream(spec.getBytes());

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates = factory.generateCertificates(input);
            return asX509CertificateChain(certificates);
        } catch (CertificateException e) {
            throw new ExCertificateProblem("Could not create certificates", e);
        }
    }

    /**
     * Converts a byte array in RSA PKCS8 form to a Key instance.
     *
     * @param bytes An array of bytes in PKCS8 form
     * @return A Key instance
     */
    public static Key getPKCS8Key(byte[] bytes) {
        // Defaults the algorithm to RSA.
        return getPKCS8Key(bytes, "RSA");
    }

    /**
     * Converts a byte array in PKCS8 form to a Key instance according to the specified algorithm.
     *
     * @param bytes An array of bytes in PKCS8 form
     * @param algorithm The algorithm to use when creating the key
     * @return A Key instance
     */
    public static Key getPKCS8Key(byte[] bytes, String algorithm) {
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            return factory.generatePrivate(spec);
        } catch (Exception e) {
            throw new ExCertificateProblem("Could not create key", e);
        }
    }

    private static String filterOtherFromCertificates(String certificates) {
        StringBuffer buffer = new StringBuffer(certificates.length());

        Matcher matcher = CERT_PATTERN.matcher(certificates);
        while (matcher.find()) {
            buffer.append(matcher.group());
            buffer.append("\n");
        }

        return buffer.toString();
    }


    /**
     * Wraps the DER encoding in BEGIN/END CERTIFICATE lines, which getCertificates can read back.
     */
    public static String convertToBase64(X509Certificate xc) throws Throwable {
         byte[] ec = xc.getEncoded();

         String ss = CertificateUtil.BEGIN_CERT + "\n";
                ss+= Base64.encodeBytes(ec,true) + "\n";
                ss+= CertificateUtil.END_CERT + "\n";

        return ss;
    }

}
