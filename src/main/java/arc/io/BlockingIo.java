/*
 * Static registry of operations that may block, shared across threads and guarded by locking the
 * list itself. Callers add and remove operations. size and blocking report the ones whose blocking
 * time is at least a threshold. initialize starts a monitor thread that periodically runs
 * checkForTimeouts, which asks each operation to cancel itself if timed out.
 */
package arc.io;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BlockingIo {

    private static List<BlockingIoOperation> _ops = new LinkedList<BlockingIoOperation>();

    public static void initialize() {
        Thread t = new Thread(new BlockingIoMonitor(), "Blocking IO Monitor");
        t.start();
    }

    public static int size(long mtime) {
        int nb = 0;
        synchronized (_ops) {
            for (BlockingIoOperation op : _ops) {
                // A null time means the operation is not blocked now, so it never counts.
                Long time = op.blockingOperationTime();
                if (time == null) {
                    continue;
                }
                if (time >= mtime) {
                    nb += 1;
                }
            }
        }
        return nb;
    }

    /**
     * Returns a new list, so callers can iterate it without holding the registry lock.
     */
    public static List<BlockingIoOperation> blocking(long mtime) {
        ArrayList<BlockingIoOperation> ops;
        synchronized (_ops) {
            ops = new ArrayList<BlockingIoOperation>(_ops.size());
            for (BlockingIoOperation op : _ops) {
                Long time = op.blockingOperationTime();
                if (time == null) {
                    continue;
                }
                if (time >= mtime) {
                    ops.add(op);
                }
            }
        }
        return ops;
    }

    public static void add(BlockingIoOperation op) {
        synchronized (_ops) {
            _ops.add(op);
        }
    }

    public static void remove(BlockingIoOperation op) {
        synchronized (_ops) {
            _ops.remove(op);
        }
    }

    public static void checkForTimeouts() {
        List<BlockingIoOperation> ops;
        synchronized (_ops) {
            // Copies under the lock and calls operations outside it, so cancel callbacks run
            // without the lock and may add or remove operations during the loop.
            ops = new ArrayList<BlockingIoOperation>(_ops);
        }
        for (BlockingIoOperation op : ops) {
            op.cancelBlockingOperationIfTimedOut();
        }
    }
}
