/*
 * Read-only view of a trusted certificate, with its id, context and validity.
 */
package arc.network.secure;

import java.security.cert.X509Certificate;

public interface TrustedEntity 
{
  String id();

  String context();

  X509Certificate certificate();

  boolean isValid();
}
