/*
 * Measures transfer to a server by timing ping calls of a given byte size and returns the results
 * as XML. With one thread it pings on the caller's connection; otherwise it splits the size across
 * duplicated connections, each driven by a PingTask on its own thread. The tasks' threads start
 * first but block until start() releases them, so thread creation falls outside the timed window.
 * Results are then collected in order and summarised as total bytes, seconds and rate, and any
 * send buffer override is undone afterwards.
 */
package arc.mf.client;

import arc.clock.SystemClock;
import arc.utils.DataSize;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.Attribute;
import arc.xml.XmlDoc.Element;

import java.util.ArrayList;
import java.util.List;

public class ConnectionPinger implements ClientTask<XmlDoc.Element> {

    private final long _size;
    private final int _sendBufferSize;
    private final int _numberOfThreads;
    private final boolean _cluster;

    public ConnectionPinger(long size, int sendBufferSize, int numberOfThreads, boolean cluster) {
        _size = size;
        _sendBufferSize = sendBufferSize;
        _numberOfThreads = numberOfThreads;
        _cluster = cluster;
    }

    @Override
    public XmlDoc.Element execute(ServerClient.Connection connection) throws Throwable {

        /*
         * store for later use
         */
        int prevSendBufferSize = connection.sendBufferSize();

        // Single-thread path: the ping runs directly on the caller's connection, and the
        // controller or node name becomes a child element.
        if (_numberOfThreads == 1) {
            if (_sendBufferSize != -1) {
                int size = connection.setSendBufferSize(_sendBufferSize);
                // The connection may grant a different size than the one requested; this is only
                // reported, not treated as an error.
                if (size != _sendBufferSize) {
                    System.out.println("Warning: Send buffer size requested: " + _sendBufferSize + ", but set to: "
                            + size);
                }
            }
            try {
                return convertToPingElement(doPing(connection, _size, _cluster), true);
            }
            finally {
                // Restores the buffer only when a previous size was known and an override was
                // actually applied.
                if (prevSendBufferSize != -1 && _sendBufferSize != -1) {
                    connection.setSendBufferSize(prevSendBufferSize);
                }
            }
        }
        // Integer division drops any remainder: 10,000,003 bytes over 4 threads sends 2,500,000
        // each. The reported total therefore comes from the server replies.
        long psize = _size / _numberOfThreads;
        List<ServerClient.Connection> connections = new ArrayList<ServerClient.Connection>(_numberOfThreads);
        try {
            List<PingTask> tasks = new ArrayList<PingTask>(_numberOfThreads);
            for (int i = 0; i < _numberOfThreads; i++) {
                // Each task gets its own duplicate so the pings run concurrently; the caller's
                // connection itself is not reconfigured here.
                ServerClient.Connection cx = connection.duplicate(true);
                if (_sendBufferSize != -1) {
                    cx.setSendBufferSize(_sendBufferSize);
                }
                connections.add(cx);
                PingTask task = new PingTask(cx, psize, _cluster);
                tasks.add(task);
            }
            for (PingTask task : tasks) {
                // These threads begin but wait inside run() until their task is started below.
                Thread thread = new Thread(task);
                thread.start();
            }

            Element re = new Element("pings");
            re.add(new Attribute("nb-threads", String.valueOf(_numberOfThreads)));
            long total = 0;
            // Timing starts after all threads exist and ends after the last result arrives, so it
            // covers the slowest task.
            long t1 = SystemClock.currentTimeMillis();
            for (PingTask task : tasks) {
                task.start();
            }
            for (PingTask task : tasks) {
                // Blocks until this task finishes and rethrows its error, which aborts the run and
                // skips to the cleanup.
                Element pr = task.result();
                // The byte count is read from the server's reply, not from psize.
                total += pr.longValue("size/@bytes");
                re.add(convertToPingElement(pr, false));
            }
            long t2 = SystemClock.currentTimeMillis();
            long tms = t2 - t1;
            double secs = (double) tms / 1000.0;

            Element te = new Element("total", String.valueOf(total));
            te.add(new Attribute("units", "bytes"));
            re.add(te);

            te = new Element("time", String.valueOf(secs));
            te.add(new Attribute("units", "seconds"));
            re.add(te);

            te = new Element("rate", DataSize.bytesToUnitSizePerSecond(total, secs));
            te.add(new Attribute("units", DataSize.bytesToUnitsPerSecond(total, secs)));
            re.add(te);

            return re;
        }
        finally {
            // The duplicates get the caller's original buffer size back before they are closed;
            // the caller's own connection is never closed here.
            for (ServerClient.Connection cxn : connections) {
                if (prevSendBufferSize != -1) {
                    cxn.setSendBufferSize(prevSendBufferSize);
                }
                cxn.close(false);
            }
        }

    }

    /**
     * Copies the reply's controller attribute, or cluster-node when that is absent, plus all child
     * elements. addAsElements turns that attribute into a child element and is used for the
     * single-thread form.
     */
    private Element convertToPingElement(Element pr, boolean addAsElements) {
        Element pe = new Element("ping");
        Attribute cna = pr.attribute("controller");
        if (cna == null) {
            cna = pr.attribute("cluster-node");
            if (cna != null) {
                if (addAsElements) {
                    pe.add(new Element(cna.name(), cna.value()));
                }
                else {
                    pe.add(cna);
                }
            }
        }
        else {
            if (addAsElements) {
                pe.add(new Element(cna.name(), cna.value()));
            }
            else {
                pe.add(cna);
            }
        }
        pe.addAll(pr.elements());
        return pe;
    }

    private static Element doPing(ServerClient.Connection connection, long size, boolean cluster) throws Throwable {
        Element r;

        long start = SystemClock.currentTimeMillis();

        // Cluster pings go through RemoteServerCluster only for remote clients; otherwise they
        // fall back to a plain ping.
        if (cluster) {
            ServerClient sc = connection.client();
            if (sc instanceof RemoteServer) {
                RemoteServerCluster c = new RemoteServerCluster(connection);
                r = c.ping(size);
            }
            else {
                /*
                 * not using remote server - just ping
                 */
                r = connection.ping(size);
            }
        }
        else {
            r = connection.ping(size);
        }

        // Adds the wall-clock call time in seconds; for example, 1500 ms becomes 1.5.
        long end = SystemClock.currentTimeMillis();
        long pingDuration = end - start;
        double secs = (double) pingDuration / 1000.0;

        Element timeElement = new Element("call-time", String.valueOf(secs));
        timeElement.add(new Attribute("units", "seconds"));
        r.add(timeElement);

        return r;
    }

    /**
     * Hands work between the pinging thread and the collector through the task's monitor. run()
     * waits for start(), then pings and flags completion, and waitToComplete() waits for that
     * flag.
     */
    private static class PingTask implements Runnable {
        private ServerClient.Connection _connection;
        private long _size;
        private boolean _cluster;
        private Throwable _error;
        private Element _result;
        private boolean _started;
        private boolean _completed;

        public PingTask(ServerClient.Connection connection, long size, boolean cluster) {
            _connection = connection;
            _size = size;
            _cluster = cluster;
            _error = null;
            _result = null;
            _started = false;
            _completed = false;
        }

        public synchronized void start() {
            // Idempotent. If run() has not reached its wait yet, it finds _started already true
            // and skips waiting, so no wake-up is lost.
            if (!_started) {
                _started = true;
                notify();
            }
        }

        public synchronized void waitToComplete() throws Throwable {
            // Interruptions are swallowed and waiting resumes until run() finishes.
            while (!_completed) {
                try {
                    wait();
                }
                catch (Throwable t) {
                }
            }
            if (_error != null) {
                throw _error;
            }
        }

        public Element result() throws Throwable {
            // Starting first means a task that was never explicitly started still runs instead of
            // blocking forever.
            start();
            waitToComplete();
            return _result;
        }

        @Override
        public synchronized void run() {
            try {
                while (!_started) {
                    try {
                        // wait() releases the monitor held by the synchronized run(), which lets
                        // start() and waitToComplete() enter.
                        wait();
                    }
                    catch (Throwable t) {
                    }
                }
                _result = doPing(_connection, _size, _cluster);
            }
            catch (Throwable t) {
                _error = t;
            }
            finally {
                // Set in the finally block so waiters wake even when the ping throws.
                _completed = true;
                notify();
            }
        }
    }
}
