/*
 * Builds an HTTP Basic Authorization header line from a user name and password, for use in SOAP
 * requests.
 */
package arc.http.soap;

import arc.utils.Base64;

public class HTTPSOAPBasicAuthentication implements HTTPSOAPAuthentication {

    private String _user;
    private String _pass;

    public HTTPSOAPBasicAuthentication(String user, String pass) {

        _user = user;
        _pass = pass;
    }

    @Override
    public String headerFields() {

        // The pair is joined as user:pass, e.g. 'bob:pw', before Base64 encoding.
        String cred = _user + ":" + _pass;
        String encoded = Base64.encodeBytes(cred.getBytes());
        return "Authorization: Basic " + encoded;

    }

}
