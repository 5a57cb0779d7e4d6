/*
 * Sends every collection, symlink and object it is given to each TransmitSession in the list,
 * tagging each item with an id from one atomic counter so all sessions see the same id. Objects
 * shorter than the part size go out in one call. Longer ones are read from their data source in
 * part-size slices and sent as an initial part, then subsequent parts, then a completion call. For
 * each buffer, sessions after the first get pooled copies and the first gets the original. With
 * more than one object thread, objects are put on a bounded queue that worker threads drain. The
 * first worker error is recorded, terminates everything, and is rethrown by later calls and by
 * waitToComplete, which also stops the workers and gathers each session's synopsis.
 */
package arc.mf.client.transmit.active;

import arc.mf.client.transmit.ObjectAttributes;
import arc.mf.client.transmit.TransmitDataPacket;
import arc.mf.client.transmit.TransmitDataSource;
import arc.mf.client.transmit.TransmitObject;
import arc.mf.client.transmit.TransmitSessionSynopsis;
import arc.mf.client.transmit.Transmitter;
import arc.mf.client.transmit.util.BufferPool;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class TransmitSessionTransmitter implements Transmitter {

    /**
     * Defines the default part size in bytes. This is used if there is no
     * recommended part size from the TransmitSessions. Default is 1 Mb.
     * 
     */
    public static int DEFAULT_PART_SIZE = 1048576; // 1 Mb

    /**
     * Index 0 is special: it always receives the original packet buffer, while the others receive
     * copies.
     */
    private List<TransmitSession> _tss;
    /**
     * Threshold and slice size: objects with length strictly below it go in one part.
     */
    private int _partSize;

    private static class ObjectTransmitTask implements Runnable {
        private TransmitSessionTransmitter _st;

        public ObjectTransmitTask(TransmitSessionTransmitter st) {
            _st = st;
        }

        public void run() {
            _st.transmitObjects();
        }
    }

    /**
     * Shared by every thread, so ids are unique across collections, symlinks and objects and start
     * at 1.
     */
    private AtomicLong OID = new AtomicLong();

    /**
     * Bounded at 1000 entries; stays null with one object thread or fewer, which selects the
     * synchronous path everywhere.
     */
    private LinkedBlockingQueue<TransmitObject> _objectQueue;
    private List<ObjectTransmitTask> _tasks;
    /**
     * Guarded by this object's monitor; each worker decrements it on exit and
     * waitForObjectTasksToComplete waits for zero.
     */
    private int _tasksRunning;
    private Throwable _error;
    /**
     * Set together with _error under the lock, but read without it as a quick check before
     * checkForError.
     */
    private boolean _failed;

    // Queued once per object thread to tell it to stop.
    private static final TransmitObject TERMINATE = new TransmitObject() {

        // Workers compare queue entries to this marker by identity before transmitting, so the
        // worker loop never calls these methods.
        @Override
        public String path() {
            return null;
        }

        @Override
        public ObjectAttributes attributes() {
            return null;
        }

        @Override
        public long length() {
            return 0;
        }

        @Override
        public TransmitDataSource open() {
            return null;
        }

    };

    /**
     * With nbObjectThreads of 1 or less, no queue or threads exist and objects are transmitted in
     * the caller's thread. Otherwise the workers start here and block on the empty queue.
     */
    public TransmitSessionTransmitter(List<TransmitSession> tss,
            int nbObjectThreads) {
        _tss = tss;

        _partSize = recommendedPartSize(tss);

        if (nbObjectThreads > 1) {
            _objectQueue = new LinkedBlockingQueue<TransmitObject>(1000);
            _tasks = new ArrayList<TransmitSessionTransmitter.ObjectTransmitTask>(
                    nbObjectThreads);
            for (int i = 0; i < nbObjectThreads; i++) {
                ObjectTransmitTask tt = new ObjectTransmitTask(this);
                _tasks.add(tt);
            }
            // Set before any thread starts, so a worker that exits early cannot bring the count
            // below the real number still running.
            _tasksRunning = _tasks.size();
            for (ObjectTransmitTask tt : _tasks) {
                Thread t = new Thread(tt, threadNameFor(tss));
                t.start();
            }
        }

        for (TransmitSession ts : tss) {
            ts.setTransmitter(this);
        }
    }

    /**
     * Every worker gets the same name, built from the session ids.
     */
    private String threadNameFor(List<TransmitSession> tss) {
        String name = "Transmit [";
        int nb = 0;
        for (TransmitSession ts : tss) {
            if (nb > 0) {
                name += ", ";
            }
            name += ts.id();
            nb++;
            if (nb > 10) {
                name += ", ...";
            }
        }
        name += "] objects";
        return name;
    }

    public boolean hasObjectQueue() {
        if (_objectQueue == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 rather than 0 when there is no queue, so callers can tell that mode apart from an
     * empty queue.
     */
    public int objectQueueSize() {
        if (_objectQueue == null) {
            return -1;
        }
        return _objectQueue.size();
    }

    /**
     * The largest recommendation wins, 0 falls back to the default, and the result is capped. For
     * example, recommendations of 262144 and 4194304 give 4194304, which is capped to 1048576.
     */
    private int recommendedPartSize(List<TransmitSession> tss) {
        int rps = 0;
        for (TransmitSession ts : tss) {
            if (ts.recommendedPartSize() > rps) {
                rps = ts.recommendedPartSize();
            }
        }
        if (rps == 0) {
            rps = DEFAULT_PART_SIZE;
        }
        if (rps > 1048576) {
            rps = 1048576;
        }
        return rps;
    }

    /**
     * Worker loop. An interrupt leaves to null, so the loop simply takes again. Only the identity
     * marker ends it.
     */
    private void transmitObjects() {
        boolean transmitting = true;
        while (transmitting) {
            TransmitObject to = null;
            try {
                to = _objectQueue.take();
            } catch (InterruptedException ie) {
            }
            if (to == null) {
                // interrupted
                continue;
            }
            if (to == TERMINATE) {
                break;
            }
            try {
                // In queue mode transmitObjectNow records its own failures, so the catch only
                // keeps the worker alive.
                transmitObjectNow(to);
            } catch (Throwable e) {
            }
        }
        // Runs after the loop so that threads waiting in waitForObjectTasksToComplete are woken.
        objectTaskHasTerminated();
    }

    /**
     * Only the first error is kept and triggers terminate. Terminate runs outside the lock, and
     * later errors are dropped.
     */
    private void failedToTransmit(Throwable t) {
        boolean first = false;
        synchronized (this) {
            if (_error == null) {
                _error = t;
                _failed = true;
                first = true;
            }
        }
        if (first) {
            terminate();
        }
    }

    private synchronized void checkForError() throws Throwable {
        if (_error != null) {
            throw _error;
        }
    }

    @Override
    public void transmitCollection(String path, ObjectAttributes attrs)
            throws Throwable {
        if (_failed) {
            checkForError();
        }
        // One id per collection, shared by every session.
        long oid = OID.incrementAndGet();
        for (TransmitSession ts : _tss) {
            ts.transmitCollection(oid, path, attrs);
        }
    }

    @Override
    public void transmitObject(TransmitObject to) throws Throwable {
        if (_failed) {
            checkForError();
        }
        // Synchronous mode: errors propagate straight to the caller.
        if (_objectQueue == null) {
            transmitObjectNow(to);
        } else {
            addToQueue(to);
        }
    }

    /**
     * Blocks while the queue holds 1000 entries and retries the put after any interrupt, so the
     * object is never lost.
     */
    private void addToQueue(TransmitObject to) {
        boolean adding = true;
        while (adding) {
            try {
                _objectQueue.put(to);
                adding = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The id is taken in whichever thread transmits, so with workers the ids follow transmission
     * order rather than queue order. A length equal to the part size takes the multipart path with
     * one part.
     */
    private void transmitObjectNow(TransmitObject to) throws Throwable {
        try {
            final long oid = OID.incrementAndGet();
            final String path = to.path();
            final long length = to.length();
            final ObjectAttributes attrs = to.attributes();

            if (length < _partSize) {
                transmitObjectInOnePart(oid, path, to, length, attrs);
            } else {
                transmitObjectInMultipleParts(oid, path, to, length, attrs);
            }
        } catch (Throwable t) {
            // With no queue, the error goes back to the caller. In queue mode, it is recorded and
            // everything is terminated.
            if (_objectQueue == null) {
                throw t;
            }
            failedToTransmit(t);
        }
    }

    /**
     * Reads the whole object with one next call. A zero length skips the read, so every session
     * gets a null buffer and session 0 gets a false flag. The copies are made before session 0
     * receives the original, because session 0 may deallocate it.
     */
    private void transmitObjectInOnePart(long oid, String path,
            TransmitObject to, long length, ObjectAttributes attrs)
            throws Throwable {
        TransmitDataSource ds = to.open();
        try {
            byte[] data = null;
            boolean deallocate = false;
            if (length > 0) {
                TransmitDataPacket p = ds.next((int) length);
                data = p.data();
                deallocate = p.bufferNeedsToBeDeallocated();
            }
            // when there are more than one TransmitSession, bb holds
            // another copy.
            if (_tss.size() > 1) {
                for (int i = 1; i < _tss.size(); i++) {
                    // Sessions after the first get pooled copies when there is data, and they
                    // own those copies, hence the true flag. Session 0 gets the original buffer
                    // with the packet's own flag.
                    byte[] bb = null;
                    if (length > 0) {
                        bb = BufferPool.allocate();
                        System.arraycopy(data, 0, bb, 0, (int) length);
                    }
                    TransmitSession ts = _tss.get(i);
                    ts.transmitObject(oid, path, bb, (int) length, length > 0,
                            attrs);
                }
            }
            _tss.get(0).transmitObject(oid, path, data, (int) length,
                    deallocate, attrs);
        } finally {
            // Closes the source even when a session call throws.
            ds.close();
        }
    }

    private void transmitObjectInMultipleParts(long oid, String path,
            TransmitObject to, long length, ObjectAttributes attrs)
            throws Throwable {
        TransmitDataSource ds = to.open();
        try {
            // Ceiling division. For example, with 2500000 bytes and a part size of 1048576 this
            // gives 2 full parts plus a remainder, so 3 parts.
            long nbParts = length / _partSize;
            if (length % _partSize != 0) {
                nbParts++;
            }

            transmitObjectInitialPart(oid, path, nbParts, length, ds,
                    _partSize, attrs);

            // The initial part consumed one full part size. For 2500000 bytes, 1451424 bytes
            // remain, which are sent as slices of 1048576 and then 402848.
            long remain = length - _partSize;
            while (remain > 0) {
                int chunk;
                if (remain > _partSize) {
                    chunk = _partSize;
                } else {
                    chunk = (int) remain;
                }
                remain -= chunk;
                // Each packet carries its own offset, which is passed on to the sessions.
                TransmitDataPacket p = ds.next(chunk);
                transmitObjectSubsequentPart(oid, p);
            }

            // Sent to every session only after all parts have been handed over.
            for (TransmitSession ts : _tss) {
                ts.completedObjectParts(oid, length);
            }
        } finally {
            ds.close();
        }
    }

    /**
     * Here length is the part size, not the object length. Copies are made before session 0 gets
     * the original, which it may deallocate.
     */
    private void transmitObjectInitialPart(long oid, String path, long nbParts,
            long totalLength, TransmitDataSource ds, int length,
            ObjectAttributes attrs) throws Throwable {
        TransmitDataPacket p = ds.next(length);
        byte[] data = p.data();
        // When there are multiple TransmitSessions, each additional
        // session gets its own copy of the data array.
        if (_tss.size() > 1) {
            for (int i = 1; i < _tss.size(); i++) {
                byte[] bb = BufferPool.allocate();
                System.arraycopy(data, 0, bb, 0, length);
                TransmitSession ts = _tss.get(i);
                ts.transmitObjectInitialPart(oid, path, nbParts, totalLength,
                        bb, length, true, attrs);
            }
        }
        _tss.get(0).transmitObjectInitialPart(oid, path, nbParts, totalLength,
                data, length, p.bufferNeedsToBeDeallocated(), attrs);
    }

    private void transmitObjectSubsequentPart(long oid, TransmitDataPacket dp)
            throws Throwable {
        long offset = dp.offset();
        byte[] data = dp.data();
        int length = dp.length();
        // When there are multiple TransmitSessions, each additional
        // session gets its own copy of the data array.
        if (_tss.size() > 1) {
            for (int i = 1; i < _tss.size(); i++) {
                byte[] bb = BufferPool.allocate();
                System.arraycopy(data, 0, bb, 0, length);
                TransmitSession ts = _tss.get(i);
                ts.transmitObjectSubsequentPart(oid, offset, bb, length, true);
            }
        }
        _tss.get(0).transmitObjectSubsequentPart(oid, offset, data, length,
                dp.bufferNeedsToBeDeallocated());
    }

    @Override
    public void transmitSymlink(String path, String target,
            ObjectAttributes attrs) throws Throwable {
        if (_failed) {
            checkForError();
        }
        long oid = OID.incrementAndGet();
        for (TransmitSession ts : _tss) {
            ts.transmitSymlink(oid, path, target, attrs);
        }
    }

    /**
     * Queues one marker per worker. This blocks if the queue is full.
     */
    private void askTasksToTerminate() {
        if (_tasks != null) {
            for (int i = 0; i < _tasks.size(); i++) {
                addToQueue(TERMINATE);
            }
        }
    }

    /**
     * The markers go in behind any queued objects, so workers transmit everything already queued
     * before stopping. The wait is woken by objectTaskHasTerminated.
     */
    private void waitForObjectTasksToComplete() {
        if (_objectQueue == null) {
            return;
        }
        boolean running;
        synchronized (this) {
            running = _tasksRunning > 0;
        }
        if (running) {
            askTasksToTerminate();
            synchronized (this) {
                while (_tasksRunning > 0) {
                    try {
                        wait();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }
    }

    private synchronized void objectTaskHasTerminated() {
        _tasksRunning--;
        notifyAll();
    }

    /**
     * Stops the workers and every session. failedToTransmit also calls it after the first error.
     */
    public void terminate() {
        askTasksToTerminate();
        for (TransmitSession ts : _tss) {
            ts.terminate();
        }
    }

    /**
     * Rethrows any recorded error before waiting. Otherwise it drains the object threads first,
     * rethrows any error recorded meanwhile, then gathers every session's synopsis, which is null
     * if the list is empty.
     */
    public List<TransmitSessionSynopsis> waitToComplete() throws Throwable {
        if (_failed) {
            terminate();
            checkForError();
        }
        waitForObjectTasksToComplete();
        checkForError();
        List<TransmitSessionSynopsis> tss = null;
        for (TransmitSession ts : _tss) {
            tss = ListUtil.addTo(tss, ts.waitToComplete());
        }
        return tss;
    }
}
