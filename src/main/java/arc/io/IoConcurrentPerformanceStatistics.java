/*
 * Holds the totals from one concurrency step: bytes moved, elapsed time and how many readers or
 * writers ran. The two setters fill it, and the rate and string methods derive per-second figures
 * from those totals.
 */
package arc.io;

import arc.utils.DataSize;
import arc.utils.Duration;

/**
 * Read and write performance statistics.
 * 
 *
 */
public class IoConcurrentPerformanceStatistics {

	private long _totalBytesWritten;
	private long _totalWriteTime;
	private int _concurrentWriters;
	private long _totalBytesRead;
	private long _totalReadTime;
	private int _concurrentReaders;

	public IoConcurrentPerformanceStatistics() {
		
	}
	
	/**
	 * The total time is in milliseconds, which is what IoPerformance passes and what writeRate
	 * divides by 1000.0.
	 */
	public void setWritePerformance(long total, long totalTime, int nbConcurrent) {
		_totalBytesWritten = total;
		_totalWriteTime = totalTime;
		_concurrentWriters = nbConcurrent;
	}

	public void setReadPerformance(long total, long totalTime, int nbConcurrent) {
		_totalBytesRead = total;
		_totalReadTime = totalTime;
		_concurrentReaders = nbConcurrent;
	}
	
	/**
	 * @return The average write rate.
	 */
	public double writeRate() {
		// Bytes per second: 1,000,000 bytes in 500 ms gives 1,000,000 / 0.5 = 2,000,000. A zero
		// time gives an infinite rate.
		return _totalBytesWritten / (_totalWriteTime / 1000.0);
	}
	
	/**
	 * @return The write rate.
	 */
	public String writeRateToString() {
		double rate = writeRate();
		// The number and unit name both come from the same rate value, then "/S" is appended.
		return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
	}
	
	public long totalBytesWritten() {
		return _totalBytesWritten;
	}
	
	public Duration writeTime() {
		return Duration.duration(_totalWriteTime);
	}
	
	public int nbConcurrentWriters() {
		return _concurrentWriters;
	}
	
	/**
	 * @return The average read rate.
	 */
	public double readRate() {
		// Same arithmetic as writeRate, applied to the read totals.
		return _totalBytesRead / (_totalReadTime / 1000.0);
	}
	
	/**
	 * @return The read rate.
	 */
	public String readRateToString() {
		double rate = readRate();
		return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
	}
	
	public long totalBytesRead() {
		return _totalBytesRead;
	}
	
	public Duration readTime() {
		return Duration.duration(_totalReadTime);
	}
	
	public int nbConcurrentReaders() {
		return _concurrentReaders;
	}
	
}
