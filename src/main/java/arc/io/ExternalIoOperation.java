package arc.io;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents an external I/O operation.
 *
 */
public class ExternalIoOperation {

	/**
	 * Shared by every operation in the process so that each constructed operation gets a distinct
	 * id, starting at 0.
	 */
	private static AtomicLong ID = new AtomicLong(0L);
	
	private long _id;
	private String _name;
	
	/**
	 * Counters are atomic because one operation instance may be updated from many threads at once.
	 */
	private AtomicLong _nbReads = new AtomicLong();
	private AtomicLong _timeInRead = new AtomicLong();
	private AtomicLong _nbWrites = new AtomicLong();
	private AtomicLong _timeInWrite = new AtomicLong();
	private AtomicLong _nbForce = new AtomicLong();
	private AtomicLong _timeInForce = new AtomicLong();
	
	private static ThreadLocal<ExternalIoOperations> IO 
		= new ThreadLocal<ExternalIoOperations>();
	
	private static ExternalIoOperations _ops = new ExternalIoOperations();
	
	/**
	 * Volatile so that enable() and disable() on one thread are seen by threads recording
	 * completions. While it is false, every completion is dropped silently.
	 */
	private static volatile boolean _enabled;

	/**
	 * Creates a new I/O operation with the given name.
	 */
	protected ExternalIoOperation(String name) {
		// Ids follow construction order. Through declareIoOperation a name is constructed only
		// once, so repeated declarations do not consume ids.
		_id = ID.getAndIncrement();
		_name = name;
	}
	
	/**
	 * Declares a named external I/O operation. If an operation with
	 * the same name has already been declared, that operation is returned.
	 * 
	 * @param name Case sensitive name.
	 * @return The I/O Operation. Never <code>null</code>.
	 */
	public static ExternalIoOperation declareIoOperation(String name) {
		// All declarations go through the single static registry, so the same name always yields
		// the same instance process-wide.
		return _ops.declareIoOperation(name);
	}
	
	/**
	 * Enables statistics for all external I/O operations.
	 */
	public static void enable() {
		_enabled = true;
	}
	
	/**
	 * Disables statistics for all external I/O operations.
	 */
	public static void disable() {
		_enabled = false;
	}

	/**
	 * Returns the unique ID of this I/O Operation.
	 */
	public long id() {
		return _id;
	}
	
	/**
	 * Returns the name of this I/O Operation.
	 */
	public String name() {
		return _name;
	}
	
	/**
	 * Returns the number of reads.
	 */
	public long numberOfReads() {
		return _nbReads.get();
	}
	
	/**
	 * Returns the total time of reads.
	 */
	public long timeInReadInNanoSeconds() {
		return _timeInRead.get();
	}
	
	/**
	 * Completed reading and 'ns' time to complete the operation.
	 */
	public void completedRead(long ns) {
		// The count and the time are added as two separate atomic steps, so a concurrent reader
		// may see a count without its time yet.
		if (!_enabled) {
			return;
		}
		_nbReads.incrementAndGet();
		_timeInRead.addAndGet(ns);
	}
	
	/**
	 * Returns the number of writes.
	 */
	public long numberOfWrites() {
		return _nbWrites.get();
	}
	
	/**
	 * Returns the total time in writes.
	 */
	public long timeInWriteInNanoSeconds() {
		return _timeInWrite.get();
	}

	/**
	 * Completed a single write for 'system'
	 * and 'ns' time to process.
	 */
	public void completedWrite(int system, int ns) {
		if (!_enabled) {
			return;
		}
		_nbWrites.incrementAndGet();
		_timeInWrite.addAndGet(ns);		
	}
	
	/**
	 * Returns the number of forces/flushes.
	 */
	public long numberOfForceOrFlush() {
		return _nbForce.get();
	}
	
	/**
	 * Returns the total time in forces/flushes.
	 */
	public long timeInForceOrFlushInNanoSeconds() {
		return _timeInForce.get();
	}

	/**
	 * Completed a single a force or flush request for 'system'
	 * and 'ns' time to process.
	 */
	public void completedForceOrFlush(int system, int ns) {
		if (!_enabled) {
			return;
		}
		_nbForce.incrementAndGet();
		_timeInForce.addAndGet(ns);
	}
}
