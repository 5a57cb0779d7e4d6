/*
 * Spreads transmit work for one destination over a fixed pool of worker threads, one per
 * connection the endpoint allows. Producers call the transmit methods, which wrap each item as a
 * request and block until it fits in a queue bounded at 1000. Each worker connects through
 * NetworkProtocol, which calls back into transmit to drain that shared queue onto its own socket.
 * Callers may count an object in early through reserverForObject so that pending() includes it;
 * the object, part and symlink methods remove that count once the request is queued. terminate()
 * queues one end marker per thread, and waitToComplete() blocks until every thread has connected
 * and then left transmit, rethrowing the first recorded error.
 */
package arc.mf.client.transmit.active;

import arc.io.NetworkDataBuffer;
import arc.mf.client.transmit.ObjectAttributes;
import arc.mf.client.transmit.TransmitChannelStatistics;
import arc.mf.client.transmit.TransmitDestinationStatistics;
import arc.mf.client.transmit.util.BufferPool;
import arc.streams.StreamUtil;
import arc.utils.ListUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DestinationTransmitter {

    /**
     * One unit of work a worker runs on its connection; the returned count is added to that
     * thread's byte statistics.
     */
    protected static interface TransmitRequest {
        public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable;
    }

    /**
     * Shared end marker that transmit compares by identity before executing anything, so this
     * execute body is never run.
     */
    private static final TransmitRequest TERMINATE = new TransmitRequest() {

        @Override
        public long execute(NetworkDataBuffer db, OutputStream os) {
            return 0;
        }
    };

    /**
     * Runnable for one worker thread that also holds the thread's counters; they are volatile so
     * statistics() on another thread sees recent values, and they are written from transmit on the
     * worker's own thread.
     */
    protected static class TransmitTask implements Runnable {
        private DestinationTransmitter _dt;
        private volatile long _executed;
        private volatile long _bytes;

        private TransmitTask(DestinationTransmitter dt) {
            _dt = dt;
        }

        public long numberOfExecutions() {
            return _executed;
        }

        public long numberOfBytes() {
            return _bytes;
        }

        @Override
        public void run() {
            _dt.connectAndTransmit(this);
        }

        /**
         * Adds one execution and the length the request returned; the TERMINATE marker does not
         * pass through here.
         */
        protected void executedRequest(long bytes) {
            _executed++;
            _bytes += bytes;
        }
    }

    private String _targetHost;
    private TransmitSession _ts;
    private ServerEndPoint _ep;
    private boolean _checkSum;

    private List<TransmitTask> _tasks;
    /**
     * Bounded at 1000 entries, so producers wait in addNewRequest while the workers fall behind.
     */
    private LinkedBlockingQueue<TransmitRequest> _requests = new LinkedBlockingQueue<TransmitRequest>(1000);
    /**
     * Objects announced by reserverForObject but not yet queued; pending() adds this to the queue
     * size.
     */
    private AtomicInteger _reservations = new AtomicInteger();

    /**
     * _connected and _terminated count the threads that entered and left transmit; they are
     * guarded by this object's monitor and waited on in waitToComplete.
     */
    private int _connected;
    /**
     * Stays -1 until a worker's connection reports its buffer size; each later connection
     * overwrites it.
     */
    private int _sendBufferSize = -1;

    private int _terminated;
    /**
     * First failure from any worker; later failures are dropped.
     */
    private Throwable _error;

    public DestinationTransmitter(TransmitSession ts, boolean checkSum, ServerEndPoint ep) {
        _targetHost = ep.address();
        _ts = ts;
        _ep = ep;
        _checkSum = checkSum;
        int maxNbConnections = ep.maxNumberOfConnections();
        for (int i = 0; i < maxNbConnections; i++) {
            TransmitTask tt = new TransmitTask(this);
            _tasks = ListUtil.addTo(_tasks, tt);
        }
        // Threads start inside the constructor, so workers may begin connecting before it returns.
        for (TransmitTask tt : _tasks) {
            Thread t = new Thread(tt, "Transmit [" + ts.id() + "] transmitter");
            t.start();
        }
    }

    public int pending() {
        // Example: 3 queued requests and 2 reservations give 5.
        return _requests.size() + _reservations.intValue();
    }

    public void reserverForObject() {
        _reservations.incrementAndGet();
    }

    public int sendBufferSize() {
        return _sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        _sendBufferSize = sendBufferSize;
    }

    public void transmitCollection(final long oid, final String path, final ObjectAttributes attrs) throws Throwable {
        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                return NetworkProtocol.transmitCollection(db, os, oid, path, _checkSum, attrs);
            }
        });
    }

    /**
     * With deallocate set, the buffer goes back to BufferPool after the write attempt even if it
     * throws, so the caller must not reuse data once it is queued.
     */
    public void transmitObject(final long oid, final String path, final byte[] data, final int length,
                               final boolean deallocate, final ObjectAttributes attrs) throws Throwable {
        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                try {
                    return NetworkProtocol.transmitObject(db, os, oid, path, data, length, _checkSum, attrs);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        // The reservation is released only after the request is in the queue, so pending() does
        // not dip between the two steps.
        _reservations.decrementAndGet();
    }

    public void transmitObjectInitialPart(final long oid, final String path, final long nbParts,
                                          final long objectLength, final byte[] data, final int length,
                                          final boolean deallocate, final ObjectAttributes attrs) throws Throwable {
        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                try {
                    return NetworkProtocol.transmitObjectInitialPart(db, os, oid, path, nbParts, objectLength, data,
                            length, _checkSum, attrs);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        _reservations.decrementAndGet();
    }

    public void transmitObjectSubsequentPart(final long oid, final long offset, final byte[] data, final int length,
                                             final boolean deallocate) throws Throwable {
        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                try {
                    return NetworkProtocol.transmitObjectSubsequentPart(db, os, oid, offset, data, length, _checkSum);
                } finally {
                    if (deallocate) {
                        BufferPool.deallocate(data);
                    }
                }
            }
        });
        _reservations.decrementAndGet();
    }

    public void transmitSymlink(final long oid, final String path, final String target, final ObjectAttributes attrs)
            throws Throwable {
        addNewRequest(new TransmitRequest() {
            @Override
            public long execute(NetworkDataBuffer db, OutputStream os) throws Throwable {
                return NetworkProtocol.transmitSymlink(db, os, oid, path, target, _checkSum, attrs);
            }
        });
        _reservations.decrementAndGet();
    }

    public TransmitDestinationStatistics statistics() {
        // Reports both the endpoint's configured buffer size and the one last taken from a live
        // connection.
        return new TransmitDestinationStatistics(_ts.destinationName(), _targetHost, _ep.sendBufferSize(),
                _sendBufferSize, _checkSum, _requests.size(), channelStatistics());
    }

    public List<TransmitChannelStatistics> channelStatistics() {
        if (_tasks == null) {
            return null;
        }
        List<TransmitChannelStatistics> css = new ArrayList<TransmitChannelStatistics>(_tasks.size());
        for (TransmitTask tt : _tasks) {
            css.add(new TransmitChannelStatistics(tt.numberOfExecutions(), tt.numberOfBytes()));
        }
        return css;
    }

    public void terminate() {
        // One marker per thread: each worker stops after taking one, so N markers end N workers,
        // and the queue's FIFO order means requests queued earlier are sent first.
        for (int i = 0; i < _tasks.size(); i++) {
            addNewRequest(TERMINATE);
        }
    }

    private void addNewRequest(TransmitRequest r) {
        boolean adding = true;
        // Retries put until it succeeds and swallows interrupts, so a producer cannot be cancelled
        // while the queue is full.
        while (adding) {
            try {
                _requests.put(r);
                adding = false;
            } catch (Throwable e) {
            }
        }
    }

    private void connectAndTransmit(final TransmitTask tt) {
        try {
            // Blocks for the life of the connection; once the handshake completes, NetworkProtocol
            // calls transmit on this thread.
            NetworkProtocol.connectWithProtocol(_ts, this, tt, _ep, _ts.readTimeout());
        } catch (Throwable t) {
            failedToConnect(t);
        }
    }

    /**
     * A failed connect never reaches connected(), so waitToComplete sees the error instead of
     * waiting for this thread.
     */
    private synchronized void failedToConnect(Throwable t) {
        if (_error == null) {
            _error = t;
        }
        notifyAll();
    }

    private synchronized void failedToTransmit(Throwable t) {
        if (_error == null) {
            _error = t;
        }
        notifyAll();
    }

    private synchronized void connected() {
        _connected++;
        notifyAll();
    }

    private synchronized void disconnected() {
        _terminated++;
        notifyAll();
    }

    public long pingTime() throws Throwable {
        return _ep.ping();
    }

    /**
     * Worker loop for one connection: takes requests in queue order until it takes TERMINATE, then
     * ends the transmit sequence. Any failure is recorded for waitToComplete and rethrown so that
     * the connection is torn down; disconnected() runs either way.
     */
    protected void transmit(TransmitTask tt, NetworkDataBuffer db, OutputStream os, InputStream is) throws Throwable {
        connected();
        boolean transmitting = true;
        try {
            while (transmitting) {
                TransmitRequest r = null;
                try {
                    // An interrupt leaves r null, and the loop takes again.
                    r = _requests.take();
                } catch (InterruptedException e) {
                }
                if (r != null) {
                    if (r == TERMINATE) {
                        sendEndOfTransmit(db, os, is);
                        transmitting = false;
                    } else {
                        long length = r.execute(db, os);
                        tt.executedRequest(length);
                    }
                }
            }
        } catch (Throwable t) {
            failedToTransmit(t);
            throw t;
        } finally {
            disconnected();
        }
    }

    /**
     * Sends the end record and then checks the single reply, which throws ExTransmitRemoteError if
     * the server reported one.
     */
    private void sendEndOfTransmit(NetworkDataBuffer db, OutputStream os, InputStream is) throws Throwable {
        NetworkProtocol.transmitObjectEnd(db, os);
        NetworkProtocol.readReply(db, is);
        // Read and discard the 44-byte end-of-transmit summary
        db.setPosition(0);
        // 44 bytes is one int plus five longs (4 + 5*8), matching the reads below, and fits in the
        // 64-byte buffer from NetworkProtocol.handle.
        StreamUtil.readFully(is, db.data(), 0, 44);
        db.getInt();
        db.getLong();
        db.getLong();
        db.getLong();
        db.getLong();
        db.getLong();
    }

    /**
     * Waits in two phases: first until every thread has connected, then until every thread has
     * left transmit. Checking _error on each wakeup turns a worker failure into an exception here;
     * interrupts are ignored and the wait resumes.
     */
    public synchronized void waitToComplete() throws Throwable {
        if (_error != null) {
            throw _error;
        }
        while (_connected < _tasks.size()) {
            if (_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable e) {
                // Interrupted
            }
        }
        while (_terminated < _tasks.size()) {
            if (_error != null) {
                throw _error;
            }
            try {
                wait();
            } catch (Throwable e) {
                // Interrupted
            }
        }
    }

}
