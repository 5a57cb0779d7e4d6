// Stand-in for the remote data server, which can't be had here: its users, domains and tokens, read from a small settings file.
package stubs.server;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The settings file:
 * 
 * <pre>
 * &lt;settings&gt;
 *   &lt;session timeout="SECONDS"/&gt;                 (optional; without it sessions never expire)
 *   &lt;event wait="MILLISECONDS"/&gt;                 (optional; how long event.next waits, 10000 by default)
 *   &lt;domain name="D"&gt; &lt;user name="U" password="P" [expired="true"]/&gt; ... &lt;/domain&gt;
 *   &lt;token domain="D" user="U"&gt;TOKEN&lt;/token&gt;
 * &lt;/settings&gt;
 * </pre>
 */
class Settings {

    static class Identity {
        final String domain;
        final String user;

        Identity(String domain, String user) {
            this.domain = domain;
            this.user = user;
        }
    }

    private final Map<String, String> _passwords = new HashMap<String, String>();
    private final Set<String> _expired = new HashSet<String>();
    private final Map<String, Identity> _tokens = new HashMap<String, Identity>();
    private final int _sessionTimeout;
    private final long _eventWait;

    Settings(File file) throws Throwable {
        XmlDoc.Element root;
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            XmlDoc doc = new XmlDoc();
            doc.parse(r);
            root = doc.root();
        }
        _sessionTimeout = root.intValue("session/@timeout", -1);
        _eventWait = root.longValue("event/@wait", 10000);
        Collection<XmlDoc.Element> des = root.elements("domain");
        if (des != null) {
            for (XmlDoc.Element de : des) {
                Collection<XmlDoc.Element> ues = de.elements("user");
                if (ues != null) {
                    for (XmlDoc.Element ue : ues) {
                        _passwords.put(de.value("@name") + ":" + ue.value("@name"), ue.value("@password"));
                        if (ue.booleanValue("@expired", false)) {
                            _expired.add(de.value("@name") + ":" + ue.value("@name"));
                        }
                    }
                }
            }
        }
        Collection<XmlDoc.Element> tes = root.elements("token");
        if (tes != null) {
            for (XmlDoc.Element te : tes) {
                _tokens.put(te.value(), new Identity(te.value("@domain"), te.value("@user")));
            }
        }
    }

    /**
     * Session timeout in seconds, or -1 when sessions never expire.
     */
    int sessionTimeout() {
        return _sessionTimeout;
    }

    /**
     * How long event.next waits for an event before it answers with none, in milliseconds.
     */
    long eventWait() {
        return _eventWait;
    }

    synchronized boolean authenticate(String domain, String user, String password) {
        String pw = _passwords.get(domain + ":" + user);
        return pw != null && pw.equals(password);
    }

    synchronized boolean passwordExpired(String domain, String user) {
        return _expired.contains(domain + ":" + user);
    }

    /**
     * Changes the password for as long as the server runs; the settings file is not rewritten.
     */
    synchronized void setPassword(String domain, String user, String password) {
        _passwords.put(domain + ":" + user, password);
        _expired.remove(domain + ":" + user);
    }

    Identity token(String token) {
        return token == null ? null : _tokens.get(token);
    }

}
