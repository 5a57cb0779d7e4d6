/*
 * Runs services through RemoteServerAndCredentials, which holds connection details and an
 * authentication instead of an open connection. A plain logon first creates /projects, so each
 * authentication kind, password and secure token, has something to list and check. A wrong
 * password must fail on the first call.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import arc.mf.client.auth.RemoteServerAuthentication;
import arc.mf.client.auth.RemoteServerDomainUserPasswordAuthentication;
import arc.mf.client.auth.RemoteServerSecureTokenAuthentication;
import arc.xml.XmlDoc;

class RemoteServerAndCredentialsTest {

    /** Job 3: each call logs on with the held credentials, and string arguments reach the service. */
    @Test
    void executeWithEachAuthentication() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            ServerClient.Connection cxn = si.logon();
            cxn.execute("asset.namespace.create", "<namespace>/projects</namespace>");
            cxn.close();
            // Plain TCP details for the StandIn port.
            ConnectionDetails cd = new ConnectionSpec().setHostName("127.0.0.1").setPort(si.server.tcpPort())
                    .setUseHttp(false).build();
            RemoteServerAuthentication[] auths = { new RemoteServerDomainUserPasswordAuthentication("system", "manager", "pw1"),
                    new RemoteServerSecureTokenAuthentication("app", "tok-1") };
            for (RemoteServerAuthentication auth : auths) {
                RemoteServerAndCredentials rc = new RemoteServerAndCredentials(cd, auth);
                // The null arguments are left unset, and only the service name and its argument
                // string are given.
                XmlDoc.Element r = rc.execute(null, "asset.namespace.list", "<namespace>/</namespace>", null, null,
                        null);
                assertEquals("projects", r.value("namespace/namespace"));
                // executeMultiInput takes the same shape of arguments and returns the service
                // reply.
                r = rc.executeMultiInput(null, "asset.namespace.exists", "<namespace>/projects</namespace>", null,
                        null, null);
                assertEquals("true", r.value("exists"));
            }
            RemoteServerAndCredentials bad = new RemoteServerAndCredentials(cd,
                    new RemoteServerDomainUserPasswordAuthentication("system", "manager", "wrong"));
            // The bad password is only tried when a call is made, so the failure shows up on
            // execute.
            assertThrows(ServerClient.ExAuthenticationFailure.class, () -> bad.execute(null, "server.ping", null,
                    null, null, null));
        } finally {
            si.stop();
        }
    }

}
