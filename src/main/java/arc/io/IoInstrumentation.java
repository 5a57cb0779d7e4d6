/*
 * Declares counters for four kinds of storage work: reads, writes, forces to storage and
 * truncates. Each kind has a begin call, an end call that reports the elapsed time, and accessors
 * for the count and the total time in nanoseconds and seconds. Reads and writes also track
 * amounts, active operations and a MaxIoOperationTime.
 */
package arc.io;

/**
 * Used to instrument I/O with various data points.
 * 
 *
 */
public interface IoInstrumentation {

	/**
	 * Clears every statistic declared below.
	 */
	public void reset();
	
	/*---------- READ STATISTICS ------------------------------------------*/
	
	public long numberOfReads();
	public long amountRead();
	public long timeInReadInNanoSecs();
	public double timeInReadInSecs();
	public long activeReads();
	
	public void beginRead();
	/**
	 * The amount and elapsed time arrive only at the end of an operation. The accessors report the
	 * time in nanoseconds or seconds.
	 */
	public void endRead(long amount, long time);
	public MaxIoOperationTime maxReadTime();

	/*---------- WRITE STATISTICS ------------------------------------------*/

	public long numberOfWrites();
	public long amountWritten();
	public long timeInWriteInNanoSecs();
	public double timeInWriteInSecs();
	public long activeWrites();
	
	public void beginWrite();
	public void endWrite(long amount, long time);
	public MaxIoOperationTime maxWriteTime();

	/*---------- SYNC RESOURCES STATISTICS ------------------------------------------*/

	public long activeForceToStorage();
	public long numberOfForceToStorage();
	public long timeToForceInNanoSecs();
	public double timeToForceInSecs();
	public void beginForceToStorage();
	public void endForceToStorage(long time);
	public MaxIoOperationTime maxForceToStorageTime();
	
	/*---------- TRUNCATE STATISTICS ------------------------------------------*/
	
	public long numberOfTruncates();
	public long timeToTruncateInNanoSecs();
	public double timeToTruncateInSecs();
	public void beginTruncate();
	public void endTruncate(long time);
}
