/*
 * Holds the process-wide ServerClient and gives each thread one shared, reference-counted
 * connection. acquire() opens the thread's connection on first use and counts each call, and
 * release() decrements the count and closes the connection at zero. Every acquire must therefore
 * be paired with a release on the same thread. createNewConnection() returns a connection that is
 * neither stored nor counted, so release() never touches it, and setServerClient() must be called
 * before any of these.
 */
package arc.mf.client;

public class DefaultServer {

    private static ThreadLocal<ServerClient.Connection> SERVER_CONNECTION = new ThreadLocal<ServerClient.Connection>();

    private static ServerClient _client;

    public static synchronized void setServerClient(ServerClient client) {
        _client = client;
    }

    public static synchronized ServerClient serverClient() {
        return _client;
    }

    public static ServerClient.Connection acquire(String sid) throws Throwable {
        return acquire(null, sid);
    }

    public static ServerClient.Connection acquire(Object ctx, String sid) throws Throwable {
        if (_client == null) {
            throw new Exception(
                    "ServerClient does not know whether the server is local or remote. DefaultServer.setServerClient() has not been called");
        }
        ServerClient.Connection cxn = SERVER_CONNECTION.get();
        if (cxn == null) {
            cxn = _client.open();
            SERVER_CONNECTION.set(cxn);
        }
        // Context and session are reapplied on every acquire, including when the thread's
        // connection is reused.
        cxn.setContext(ctx);
        if (sid != null) {
            cxn.reconnect(sid);
        }
        cxn.incRc();
        return cxn;
    }

    public static ServerClient.Connection createNewConnection(Object ctx, String sid) throws Throwable {
        if (_client == null) {
            throw new Exception(
                    "ServerClient does not know whether the server is local or remote. DefaultServer.setServerClient() has not been called");
        }
        ServerClient.Connection cxn = _client.open();
        cxn.setContext(ctx);
        if (sid != null) {
            cxn.reconnect(sid);
        }
        return cxn;
    }

    public static void release() throws Throwable {
        ServerClient.Connection cxn = SERVER_CONNECTION.get();
        if (cxn == null) {
            return;
        }
        // The thread-local is cleared before closing, so the next acquire on this thread opens a
        // fresh connection.
        if (cxn.decRc() == 0) {
            SERVER_CONNECTION.set(null);
            cxn.close();
        }
    }

    public static ServerClient.Output output() throws Throwable {
        if (_client == null) {
            throw new Exception(
                    "ServerClient does not know whether the server is local or remote. ServerClient.setServerClient() has not been called");
        }
        return _client.createOutput();
    }

}
