package arc.mf.client;

/**
 * Servers for the nodes of a cluster, taken from the process-wide pooled registry.
 */
public class ClusterNodes {

    public static RemoteServer server(String host, int port, boolean http, boolean encrypt) throws Throwable {
        // A new spec is built on every call from the four values. Other spec settings are left
        // unset.
        return RemoteServerMap.server(new ConnectionSpec().setHostName(host).setPort(port).setUseHttp(http)
                .setEncrypt(encrypt).build());
    }

}
