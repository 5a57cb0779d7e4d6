/*
 * Supplies the authentication header line that a SOAP request over HTTP carries.
 */
package arc.http.soap;

public interface HTTPSOAPAuthentication {

    public String headerFields();
}
