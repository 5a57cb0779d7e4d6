/*
 * Unwraps a client connection to reach its remote server: a pooled connection is first swapped for
 * the connection it wraps. The result must be a RemoteServer.Connection, whose server() is
 * returned. Anything else raises a RuntimeException naming the class of the connection originally
 * passed in.
 */
package arc.mf.client;

import arc.exception.ThrowableUtil;

public class RemoteServerUtil {

    public static RemoteServer remoteServer(ServerClient.Connection cxn) {

        ServerClient.Connection connection = cxn;
        if (connection instanceof ServerConnectionPool.Connection) {
            try {
                connection = ((ServerConnectionPool.Connection)connection).connection();
            } catch (Throwable t) {
                ThrowableUtil.rethrowAsUnchecked(t);
            }
        }

        if (!(connection instanceof RemoteServer.Connection)) {
            throw new RuntimeException(String.format("Could not obtain remote server from connection of class '%s'.", cxn.getClass()));
        }

        RemoteServer.Connection remoteConnection = (RemoteServer.Connection)connection;
        return remoteConnection.server();
    }

}
