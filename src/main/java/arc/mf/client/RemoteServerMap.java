/*
 * Keeps one process-wide list of RemoteServer objects, at most one per equal ConnectionDetails,
 * with every method synchronized on the class.
 */
package arc.mf.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RemoteServerMap {

    private static List<RemoteServer> _servers = new LinkedList<RemoteServer>();

    /**
     * Returns a copy, so callers can iterate while others change the registry.
     */
    public static synchronized List<RemoteServer> servers() {
        return new ArrayList<RemoteServer>(_servers);
    }

    /**
     * Linear search by equals. A new server has pooling enabled before it is registered, and later
     * lookups reuse it.
     */
    public static synchronized RemoteServer server(
            ConnectionDetails connectionDetails) throws Throwable {

        for (RemoteServer rs : _servers) {
            if (rs.connectionDetails().equals(connectionDetails)) {
                return rs;
            }
        }

        final RemoteServer rs = new RemoteServer(connectionDetails);
        rs.enableConnectionPooling();
        _servers.add(rs);
        return rs;
    }

    public static synchronized boolean remove(
            ConnectionDetails connectionDetails) throws Throwable {

        Iterator it = _servers.iterator();
        while (it.hasNext()) {
            RemoteServer rs = (RemoteServer) it.next();
            if (rs.connectionDetails().equals(connectionDetails)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public static synchronized boolean remove(RemoteServer server)
            throws Throwable {
        return _servers.remove(server);
    }

    public static synchronized void clear() {

        Iterator it = _servers.iterator();
        while (it.hasNext()) {
            RemoteServer rs = (RemoteServer) it.next();
            // Pooling is turned off on each server before the list is emptied.
            rs.disableConnectionPooling();
        }
        _servers.clear();
    }
}
