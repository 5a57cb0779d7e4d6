/*
 * Measures storage throughput in two ways. statistics works with any IoSystem: it times sequential
 * and pairwise-reversed block writes and reads on one EndPoint. When maxConcurrent exceeds one, it
 * then runs groups of threads and times each group's writes and then reads, collecting all results
 * in an IoPerformanceStatistics. generate connects this to a FileIoPerformanceSystem on a
 * directory. main is a separate command-line benchmark that writes blocks directly to a
 * FileChannel in a temporary file, optionally forces them to storage, and prints counts, times and
 * rates.
 */
package arc.io;

import arc.clock.SystemClock;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.file.FileIoPerformanceSystem;
import arc.file.sync.FileChannelAsyncForce;
import arc.file.sync.FileChannelForceRequestQueue;
import arc.lock.Gate;
import arc.utils.CommandLineArguments;
import arc.utils.DataSize;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IoPerformance {

	/**
	 * Nanoseconds per millisecond (1,000,000) and per second (1,000,000,000).
	 */
	public static final long NANO_TO_MILLISECS = 1*1000L*1000L;
	public static final long NANO_TO_SECS = 1000L*1000L*1000L;
	
	/**
	 * Obtains performance statistics for I/O.
	 * 
	 * @param maxConcurrent The maximum number of concurrent reader and writers.
	 * @param size The total size to use for reads and writes. This size should be large
	 * 				enough to then use incremental concurrency steps to perform the test.
	 * @param blockSize The block size should match block size for files.
	 */
	public static IoPerformanceStatistics statistics(
		IoSystem s, 
		long size, 
		int blockSize, 
		int maxConcurrent,
		boolean sync)
	throws Throwable {
		long totalSize = size;
		IoPerformanceStatistics ps = new IoPerformanceStatistics(maxConcurrent);
		// A block size of zero or less skips the single-endpoint sequential and interleaved test
		// entirely.
		if (blockSize > 0) {
			createWriteReadStatistics(s, ps, size, blockSize, sync);
		}
		
		// Step i runs i+1 tasks, so the steps cover 1 up to maxConcurrent concurrent tasks.
		if (maxConcurrent > 1) {
			for (int i = 0; i < maxConcurrent; i++) {
				Gate wg = new Gate();
				Gate rg = new Gate();
				// Integer division splits the total among the tasks. For example, 1000 bytes over
				// 3 tasks gives 333 bytes each.
				long tsize = totalSize / (i+1);
				List<IoPerformanceTask> pts = new ArrayList<IoPerformanceTask>(i+1);
				
				// spawn tasks
				for (int t = 0; t <= i; t++) {
					// Each task gets its own endpoint sized tsize. The same write gate and read
					// gate are handed to every task in the step, so opening a gate affects them
					// all together.
					IoPerformanceTask pt = new IoPerformanceTask(s.create(tsize), tsize, sync, wg, rg);
					Thread tt = new Thread(pt, "I/O Performance Task");
					tt.start();
					pts.add(pt);
				}
				
				// wait till all are ready
				for (IoPerformanceTask pt : pts) {
					// Waiting here first keeps thread start-up and endpoint creation out of the
					// write timing taken next.
					pt.waitUntilReady();
				}
				
				// perform write
				long wt1 = SystemClock.currentTimeMillis();
				// Write time is wall-clock milliseconds from opening the gate until the last task
				// reports that it has finished writing.
				wg.open();
				for (IoPerformanceTask pt : pts) {
					pt.waitUntilCompleteWriting();
				}
				long wt2 = SystemClock.currentTimeMillis();

				// perform read
				long rt1 = SystemClock.currentTimeMillis();
				// The read gate opens only after every task has finished writing, so reads never
				// overlap the write phase.
				rg.open();
				for (IoPerformanceTask pt : pts) {
					pt.waitUntilCompleteReading();
				}
				long rt2 = SystemClock.currentTimeMillis();
				
				long writeTime = wt2-wt1;
				long readTime = rt2-rt1;
				IoConcurrentPerformanceStatistics ss = new IoConcurrentPerformanceStatistics();
				// The full totalSize is recorded, not tsize times the task count, and the times
				// are in milliseconds.
				ss.setWritePerformance(totalSize, writeTime, i+1);
				ss.setReadPerformance(totalSize, readTime, i+1);
				ps.add(ss);
			}
		}
		
		return ps;
	}
	
	private static void createWriteReadStatistics(IoSystem s, IoPerformanceStatistics ps, long size, int blockSize, boolean sync) 
	throws Throwable {
		
		long totalSeqWTime;
		long totalIntWTime;
		long totalSeqRTime;
		long totalIntRTime;
		// A fresh endpoint of the full size is used for the sequential pass, and discarded before
		// the interleaved pass begins.
		EndPoint ep = s.create(size);
		try {
			ep.prepareToWrite(0, size, sync);
			long t1 = SystemClock.currentTimeMillis();
			// Offsets go 0, blockSize, 2*blockSize and so on while below size. With size 1000 and
			// a 512-byte block, the writes start at 0 and 512.
			for (long offset = 0; offset < size; offset += blockSize) {
				ep.write(offset, blockSize);
			}
			long t2 = SystemClock.currentTimeMillis();
			totalSeqWTime = t2-t1;
			
			ep.prepareToRead(0, size);
			t1 = SystemClock.currentTimeMillis();
			for (long offset = 0; offset < size; offset += blockSize) {
				ep.read(offset, blockSize);
			}
			t2 = SystemClock.currentTimeMillis();
			totalSeqRTime = t2-t1;
		}
		finally {
			// The endpoint is discarded even if a write or read throws.
			ep.discard();
		}
		
		// interleaved: each pair of blocks is accessed in reverse order
		ep = s.create(size);
		try {
			ep.prepareToWrite(0, size, sync);
			long t1 = SystemClock.currentTimeMillis();
			// Offsets start at one block and step by two, writing the later block before the
			// earlier one. With 512-byte blocks and size 2048 the order is 512, 0, 1536, 1024.
			// With size 1536 the block at 1024 is never touched.
			for (long offset = blockSize; offset < size; offset += (2*blockSize)) {
				ep.write(offset, blockSize);
				ep.write(offset-blockSize, blockSize);
			}
			long t2 = SystemClock.currentTimeMillis();
			totalIntWTime = t2-t1;
			
			ep.prepareToRead(0, size);
			t1 = SystemClock.currentTimeMillis();
			for (long offset = blockSize; offset < size; offset += (2*blockSize)) {
				ep.read(offset, blockSize);
				ep.read(offset-blockSize, blockSize);
			}
			t2 = SystemClock.currentTimeMillis();
			totalIntRTime = t2-t1;
		}
		finally {
			ep.discard();
		}
		
		// Passes size, block size and the sequential and interleaved times in milliseconds.
		ps.setWriteStatistics(size, blockSize, totalSeqWTime, totalIntWTime);
		ps.setReadStatistics(size, blockSize, totalSeqRTime, totalIntRTime);
	}

	public static IoPerformanceStatistics generate(File f, long size, int blockSize, int maxConcurrent, boolean sync)
	throws Throwable {
		
		if (!f.isDirectory()) {
			throw new Exception("The I/O performance file must be directory. Found: " + f.getAbsolutePath());
		}
		
		// The file system is built with the same block size that statistics receives.
		FileIoPerformanceSystem fs = new FileIoPerformanceSystem(f, blockSize);
		return statistics(fs, size, blockSize, maxConcurrent, sync);
	}
	

	public static void main(String [] args) {
		CommandLineArguments cas = new CommandLineArguments();
		cas.declareHelpSwitch("help", "Display command help");
		cas.declareSwitch("fsync", "Synchronize after writes");
		cas.declareSwitch("fdatasync", "Synchronize (data only) after writes");
		cas.declareSwitch("async-sync", "Request asynchronous synchronisation after each write.");
		cas.declareOption("block-size", IntegerType.POSITIVE_ONE, "The I/O block size. Defaults to 512.");
		cas.declareOption("block-spacing", IntegerType.POSITIVE, "The number of blocks (spacing) between each block written.");
		cas.declareOption("nb-blocks", IntegerType.POSITIVE_ONE, "Number of blocks to perform I/O");
		cas.declareOption("nb-blocks-before-sync", IntegerType.POSITIVE_ONE, "If synchronizing, then then number of writes/blocks to perform before synchronizing.");
		cas.declareOption("max-file-size", LongType.POSITIVE, "Maximum file size before wrapping to beginning. Not set by default.");
		cas.declareArgument("dst", "The destination directory where the test is to be performed.");
		try {
			cas.load(args);
			if (cas.hasSwitch("help")) {
				displayUsage(cas);
				System.exit(1);
			}
			
			int blockSize = cas.optionIntValue("block-size", 512);
			int blockSpacing = cas.optionIntValue("block-spacing", 1);
			int nbBlocks = cas.optionIntValue("nb-blocks", 1);
			int nbBlocksBeforeSync = cas.optionIntValue("nb-blocks-before-sync", 1);
			// The default of Long.MAX_VALUE means offsets effectively never wrap.
			long maxFileSize = cas.optionLongValue("max-file-size", Long.MAX_VALUE);
			boolean fsync = cas.hasSwitch("fsync");
			boolean fdatasync = cas.hasSwitch("fdatasync");
			boolean asyncSync = cas.hasSwitch("async-sync");
			
			String dst = cas.argument(0);
			
			File dir = new File(dst);
			if (!dir.exists()) {
				throw new Exception("Destination directory does not exist: " + dir);
			}
			// The test writes into a new temporary file inside dst, which the outer finally
			// deletes.
			File f = File.createTempFile("performance", ".dat", dir);
			
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				try {
					FileChannel fc = raf.getChannel();
					
					FileChannelAsyncForce af = null;
					if (asyncSync) {
						// Created only for async-sync, receiving the fsync flag. Syncs below then
						// queue a request instead of calling force directly.
						af = new FileChannelAsyncForce(fc, 0, fsync, null);
					}
					
					byte [] block = new byte[blockSize];
					Arrays.fill(block, (byte)1);
					ByteBuffer bb = ByteBuffer.wrap(block);
					
					long wt = 0;
					long st = 0;
					long nbWrites = 0;
					long bytesWritten = 0;
					long nbSyncs = 0;
					long bytesSynced = 0;
					
					long start = System.nanoTime();
					
					long nbbs = 0;
					long offset = 0;
					for (int i = 0; i < nbBlocks; i++) {
						// Each write advances the buffer's position, so it is reset here. Without
						// the reset, every later write would send zero bytes.
						bb.position(0);
						long t1 = SystemClock.nanoTime();
						fc.write(bb, offset);
						wt += SystemClock.nanoTime() - t1;
						nbWrites++;
						bytesWritten += block.length;
						
						// A sync happens after every nbBlocksBeforeSync writes. With 10 blocks and
						// a value of 4, syncs follow writes 4 and 8, and the remaining 2 blocks
						// are flushed after the loop.
						if (fsync || fdatasync) {
							nbbs++;
							if (nbbs == nbBlocksBeforeSync) {
								// perform sync
								t1 = SystemClock.nanoTime();
								// When both switches are set, fsync wins and force(true) is used.
								if (af == null) {
									if (fsync) {
										fc.force(true);
									}
									else if (fdatasync) {
										fc.force(false);
									}	
								}
								else {
									// Only the time to enqueue is added to st here. The wait for
									// queued requests is timed after the loop.
									af.enqueue();
								}
								st += SystemClock.nanoTime() - t1;
								nbSyncs++;
								bytesSynced += nbbs*block.length;
								nbbs = 0;
							}
						}

						// A spacing of 1 writes contiguous blocks. Larger spacings leave gaps of
						// blockSpacing-1 blocks between writes.
						offset += blockSpacing*blockSize;
						// Wrapping happens only once the offset is past maxFileSize. With a 1024
						// maximum and 512-byte blocks, the offsets run 0, 512, 1024, then 0.
						if (offset > maxFileSize) {
							offset = 0;
						}
					}
					
					long nbSyncsIssued;
					if (af == null) {
						// flush remaining
						if (fsync || fdatasync) {
							// Only the synchronous path flushes leftover blocks. In the async path
							// they are not counted in nbSyncs or bytesSynced.
							if (nbbs > 0) {
								long t1 = SystemClock.nanoTime();
								if (fsync) {
									fc.force(true);
								}
								else if (fdatasync) {
									fc.force(false);
								}
								st += SystemClock.nanoTime() - t1;
								nbSyncs++;
								bytesSynced += nbbs*block.length;
							}
						}
						nbSyncsIssued = nbSyncs;
					}
					else {
						long t1 = SystemClock.nanoTime();
						// The count returned by the async forcer is reported as issued, and its
						// waiting time is added to st.
						nbSyncsIssued = af.sync();
						st += SystemClock.nanoTime() - t1;
					}
					
					long end = System.nanoTime();
					long totalTime = end-start;
					
					double totalTimeInSecs = totalTime / 1.0e9;
					double totalWriteTimeInSecs =  wt / 1.0e9;
					double avgWriteTime = (double)wt / (double)nbWrites;
					
					System.out.println("Writes:");
					System.out.println("  Total:       " + nbWrites); 
					System.out.println("  Total Size:  bytes=" + bytesWritten + " [" + DataSize.bytesToString(bytesWritten) + "]"); 
					System.out.println("  Total Time:  " + wt + " nanosecs, " + totalWriteTimeInSecs + " secs"); 
					System.out.println("  Avg Time:    " + avgWriteTime + " nanosecs, " + ((totalWriteTimeInSecs)/nbWrites) + " secs");
					System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesWritten, totalWriteTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesWritten, totalWriteTimeInSecs)); 
					System.out.println("  Rate (IO):   " + (nbWrites / totalWriteTimeInSecs) + " per second"); 
					System.out.println();
					System.out.println();
					
					// The sync section is printed only when fsync or fdatasync was requested.
					if (fsync || fdatasync) {
						double totalSyncTimeInSecs = st / 1.0e9;
						double avgSyncTime = (double)st / (double)nbSyncs;
						
						System.out.println("Syncs:");
						System.out.println("  Total:       " + nbSyncs + " [issued=" + nbSyncsIssued + "]");
						System.out.println("  Total Size:  bytes=" + bytesSynced + " [" + DataSize.bytesToString(bytesSynced) + "]"); 
						System.out.println("  Total Time:  " + st + " nanosecs, " + totalSyncTimeInSecs + " secs"); 
						System.out.println("  Avg Time:    " + avgSyncTime + " nanosecs, " + ((totalSyncTimeInSecs)/nbSyncs) + " secs");
						System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesSynced, totalSyncTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesSynced, totalSyncTimeInSecs)); 
						System.out.println("  Rate (IO):   " + (nbSyncs / totalSyncTimeInSecs) + " per second");
						System.out.println();
						System.out.println();
					}
					
					// With syncing on, the overall averages are per sync batch rather than per
					// block.
					long nbUnits = nbWrites;
					String units = "blocks";
					if (fsync || fdatasync) {
						nbUnits = nbSyncs;
						units = "syncs [of " + nbBlocksBeforeSync + " block(s)]";
					}
					double avgTime = (double)totalTime / (double)nbUnits;
					
					System.out.println("Overall:");
					System.out.println("  Total:       " + nbUnits + " " + units);
					System.out.println("  Total Time:  " + totalTime + " nanosecs, " + totalTimeInSecs + " secs"); 
					System.out.println("  Avg Time:    " + avgTime + " nanosecs, " + ((totalTimeInSecs)/nbUnits) + " secs");
					System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesWritten, totalTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesWritten, totalTimeInSecs)); 
					System.out.println("  Rate (IO):   " + (nbUnits / totalTimeInSecs) + " per second");
					
					// Called before the file is closed.
					FileChannelForceRequestQueue.terminate();
				}
				finally {
					raf.close();
				}
			}
			finally {
				f.delete();
			}
		}
		catch (CommandLineArguments.ExSyntax se) {
			System.out.println(se.getMessage());
			System.out.println();
			displayUsage(cas);
			System.exit(1);
		}
		catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static void displayUsage(CommandLineArguments args) {
		args.displayUsage("io", System.out);
	}
	
	
	/**
	 * statistics calls create once for the sequential pass, once for the interleaved pass, and
	 * once per task in each concurrency step.
	 */
	public static interface IoSystem {
		
		public EndPoint create(long size) throws Throwable;
		
	}
	
	/**
	 * statistics calls these in order: prepareToWrite, the writes, prepareToRead, the reads, then
	 * discard in a finally block.
	 */
	public static interface EndPoint {
		
		public void prepareToWrite(long offset, long size, boolean sync) throws Throwable;
		public void write(long offset, long size) throws Throwable;

		public void prepareToRead(long offset, long size) throws Throwable;
		public void read(long offset, long size) throws Throwable;
		
		/**
		 * Close and release all resources. May also delete resources.
		 */
		public void discard() throws Throwable;
	}

}
