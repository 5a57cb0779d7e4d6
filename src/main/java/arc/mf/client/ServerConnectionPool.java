/*
 * Keeps a stack of idle connections from one ServerClient and hands them out again.
 * createConnection pops an idle wrapper or wraps a fresh client connection, then applies the
 * pool's current security context. Each wrapper forwards I/O to its inner connection; shutting it
 * down without releasing resources pushes it back onto the stack if still active, while releasing
 * resources shuts down the inner connection and, with discard, drops it. shutdown() empties the
 * stack and fully shuts down each idle inner connection.
 */
package arc.mf.client;

import arc.message.InMessage;
import arc.message.OutMessage;
import arc.utils.ProgressMonitor;

import java.util.Stack;

public class ServerConnectionPool {

    private ServerClient _client;
    private SecureContext _ctx;
    /**
     * Holds only idle Connection wrappers; the most recently released one is handed out first.
     */
    private Stack<ServerClient.Connection> _connections;

    public ServerConnectionPool(ServerClient client, SecureContext ctx) {
        _client = client;
        _ctx = ctx;
        _connections = new Stack<ServerClient.Connection>();
    }

    /**
     * Takes effect at the next createConnection call, which is where the context is applied to a
     * connection.
     */
    public synchronized void setSecurityContext(SecureContext ctx) {
        _ctx = ctx;
    }

    public ServerClient client() {
        return _client;
    }

    /**
     * Creates a new ServerClient.Connection object from the list of pooled
     * connections. If none are available, a new ServerClient.Connection is
     * created from the client.
     * 
     * @return
     * @throws Throwable
     */
    public synchronized ServerClient.Connection createConnection()
            throws Throwable {
        ServerClient.Connection cxn;
        if (_connections.isEmpty()) {
            cxn = _client.createConnection();
            cxn = new Connection(this, cxn);
        } else {
            cxn = _connections.pop();
        }
        // Applied to reused as well as new connections, so a reused connection picks up any
        // context set while it sat in the pool.
        cxn.setSecurityContext(_ctx);
        return cxn;
    }

    public void shutdown() throws Throwable {
        while (!_connections.isEmpty()) {
            // The cast holds because release is only called by a Connection wrapper passing
            // itself.
            Connection cxn = (Connection) _connections.pop();
            cxn.connection().shutdown(true, true);
        }
    }

    /**
     * Compares by identity, not equals, scanning the whole stack; release calls it under the pool
     * lock.
     */
    private boolean connectionIsAlreadyInPool(ServerClient.Connection cxn) {
        for (ServerClient.Connection c : _connections) {
            if (cxn == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows a ServerClient.Connection to be disposed of and reused.
     * 
     * @param cxn
     */
    private synchronized void release(ServerClient.Connection cxn) {
        // An inactive connection is dropped rather than pooled. Releasing a wrapper that is still
        // in the pool raises an AssertionError.
        if (cxn.active()) {
            if(connectionIsAlreadyInPool(cxn)) {
                throw new AssertionError("Attempted to release a pooled client connection more than once");
            }
            _connections.push(cxn);
        }
    }

    /**
     * Pooled wrapper around a real client connection: it forwards calls to that connection and
     * routes a non-releasing shutdown back to the pool.
     */
    public static class Connection extends ServerClient.Connection {

        private ServerConnectionPool _pool;
        private ServerClient.Connection _cxn;

        public Connection(ServerConnectionPool pool, ServerClient.Connection cxn) {
            super(pool.client());
            _pool = pool;
            _cxn = cxn;
        }

        public synchronized ServerClient.Connection connection()
                throws Throwable {
            // _cxn is nulled by a discarding shutdown, so any use through this method afterwards
            // throws.
            if(_cxn==null){
                throw new Exception("Connection has been discarded");
            }
            return _cxn;
        }

        @Override
        protected InMessage receive(int timeoutInMilliSeconds)
                throws Throwable {
            ServerClient.Connection cxn = connection();
            return cxn.receive(timeoutInMilliSeconds);
        }

        @Override
        protected void send(OutMessage request,
                ProgressMonitor pm) throws Throwable {
            ServerClient.Connection cxn = connection();
            cxn.send(request, pm);
        }

        @Override
        protected void handle(NetworkProtocolHandler nph)
                throws Throwable {
            ServerClient.Connection cxn = connection();
            cxn.handle(nph);
        }

        @Override
        protected void postConnect(ServerClient.Connection cxn,
                boolean reconnect) throws Throwable {
            ServerClient.Connection socket = connection();
            // Passes this wrapper, not the argument, so post-connect work sees the pooled
            // connection.
            socket.postConnect(this, reconnect);
        }

        @Override
        public void refreshCachedData(ServerClient.Connection cxn)
                throws Throwable {
            // Ignores the argument and refreshes with this wrapper as the connection.
            _cxn.refreshCachedData(this);
        }

        private synchronized void discard() {
            _cxn = null;
        }

        @Override
        protected void shutdown(boolean releaseResources,
                boolean discard) throws Throwable {
            // The base shutdown runs first. With releaseResources the inner connection is shut
            // down fully, passing discard through, and with discard it is also dropped; otherwise
            // an inner connection that is still active puts this wrapper back in the pool.
            super.shutdown(releaseResources, discard);
            if (releaseResources) {
                if (_cxn != null) {
                    _cxn.shutdown(true, discard);
                }
                if (discard) {
                    discard();
                }
            } else if (_cxn != null && _cxn.active()) {
                _pool.release(this);
            }
        }

        @Override
        public int setSendBufferSize(int size) throws Throwable {
            // Buffer sizes and the destination ID come straight from the inner connection.
            return _cxn.setSendBufferSize(size);
        }

        @Override
        public int setRecvBufferSize(int size) throws Throwable {
            return _cxn.setRecvBufferSize(size);
        }

        @Override
        public int sendBufferSize() throws Throwable {
            return _cxn.sendBufferSize();
        }

        @Override
        public int recvBufferSize() throws Throwable {
            return _cxn.recvBufferSize();
        }

        @Override
        public String destinationID() {
            return _cxn.destinationID();
        }
    }
}
