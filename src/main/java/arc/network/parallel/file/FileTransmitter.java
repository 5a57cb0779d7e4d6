/*
 * Walks a file or a directory tree and sends each regular file through a Transmitter as a stream
 * named by its path relative to the walked root. With zero processors every file is sent on the
 * caller's thread. Otherwise files go into a bounded queue drained by worker threads, and each
 * queued file is tracked in a list until its hook reports the outcome, so waitToComplete can block
 * until that list empties. The counters are atomic because workers update them concurrently.
 */
package arc.network.parallel.file;

import arc.io.NetworkDataBuffer;
import arc.network.parallel.transmit.Transmitter;
import arc.streams.LongFileInputStream;
import arc.utils.DataSize;
import arc.utils.Duration;
import arc.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public class FileTransmitter {

	private Transmitter _t;
	private BlockingQueue<FileToTransmit> _fx;
	private AtomicLong _id = new AtomicLong();
	private AtomicLong _totalSent = new AtomicLong(0);
	private	AtomicLong _totalWritten = new AtomicLong(0);
	private AtomicLong _totalSkipped = new AtomicLong(0);
	private AtomicLong _totalAccessDenied = new AtomicLong(0);
	private List<FileTransmitTask> _ftx;
	private NetworkDataBuffer _db;
	private boolean _info;
	private boolean _skipZeroLengthFiles = false;
	private List<FileToTransmit> _tt;
	private int _nbWaitToComplete;
	
	public FileTransmitter(Transmitter t, int nbProcessors) {
		_t = t;
		if (nbProcessors == 0) {
			_db = new NetworkDataBuffer(128);
		} else {
			// A capacity of twice the worker count makes send block once that many files are
			// waiting, so the directory walk cannot run far ahead of transmission.
			_fx = new LinkedBlockingQueue<>(nbProcessors * 2);
			_ftx = new ArrayList<>(nbProcessors);
			for (int i = 0; i < nbProcessors; i++) {
				FileTransmitTask ftx = new FileTransmitTask(this, _fx);
				_ftx.add(ftx);
				Thread tx = new Thread(ftx, "File processor");
				tx.start();
			}
			_tt = new LinkedList<>();
		}
	}
	
	public long totalNumberTransmitted() {
		return _totalSent.get();
	}
	
	public long totalAmountTransmitted() {
		return _totalWritten.get();
	}
	
	public long totalNumberSkipped() {
		return _totalSkipped.get();
	}
	
	public long totalNumberAccessDenied() {
		return _totalAccessDenied.get();
	}
	
	public boolean displayInfo() {
		return _info;
	}
	
	public void setDisplayInfo(boolean info) {
		_info = info;
	}
	
	public boolean skipZeroLengthFiles() {
		return _skipZeroLengthFiles;
	}
	
	public void setSkipZeroLengthFiles(boolean skip) {
		_skipZeroLengthFiles = skip;
	}
	
	public void transmit(File f) throws IOException {
		transmit(f.toPath());
	}
	
	public void transmitWaitToComplete(File f) throws IOException {
		transmit(f.toPath());
		waitToComplete();
	}
	
	/**
	 * A directory becomes its own root, so its name is left out of remote paths: sending /a/b
	 * names /a/b/c/d.txt as "c/d.txt". A single file goes with a null root and is named by its
	 * file name alone.
	 */
	public void transmit(Path f) throws IOException {
		if (Files.isDirectory(f)) {
			transmit(f, f);
		} else {
			send(null, f);
		}
	}
	
	private void transmit(Path root, Path f) throws IOException {
		
		// Links are counted as skipped and not followed. This includes a top-level link to a
		// directory, because it arrives here with itself as root.
		if (Files.isSymbolicLink(f)) {
			_totalSkipped.incrementAndGet();
			return;
		}
		
		if (Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS)) {
			Stream<Path> contents;
			try {
				contents = Files.list(f);
			} catch (FileNotFoundException fne) {
				return;
			} catch (AccessDeniedException ade) {
				_totalAccessDenied.incrementAndGet();
				System.out.println("Access denied: " + f);
				return;
			}
			try {
				if (contents != null) {
					Iterator<Path> it = contents.iterator();
					while (it.hasNext()) {
						Path ff = it.next();
						transmit(root, ff);
					}
				}
			} finally {
				contents.close();
			}
		} else {
			send(root, f);
		}
	}
	
	private synchronized void add(FileToTransmit ftt) {
		_tt.add(ftt);
	}
	
	/**
	 * Waiters are woken only when the last tracked entry goes, since they wait for an empty list.
	 */
	private synchronized void remove(FileToTransmit ftt) {
		_tt.remove(ftt);
		if (_nbWaitToComplete > 0) {
			if (_tt.isEmpty()) {
				notifyAll();
			}
		}
	}
	
	private void send(Path root, Path f) throws IOException {
		long id = _id.incrementAndGet();
		if (_fx != null) {
			FileToTransmit ftt = new FileToTransmit(id, root, f) {
				@Override
				protected void transmitted() {
					FileTransmitter.this.remove(this);
				}
				
				@Override
				protected void failedToTransmit(IOException t) {
					FileTransmitter.this.remove(this);
				}
			};
			// The entry is tracked before it is queued, so waitToComplete cannot return while it
			// is still queued. An end marker (null file) is never transmitted, so is not tracked.
			if (f != null) {
				add(ftt);
			}
			boolean putting = true;
			// An interrupt during the blocking put is ignored and the put retried, so a tracked
			// file always ends up queued.
			while (putting) {
				try {
					_fx.put(ftt);
					return;
				} catch (InterruptedException e) {
				}
			}
		} else {
			// In synchronous mode the file is sent on the caller's thread with the shared buffer,
			// and exceptions reach the caller.
			sendNow(_db, id, root, f);
		}
	}
	
	protected void sendNow(NetworkDataBuffer db, long id, Path root, Path f) throws IOException {
		try {
			if (_skipZeroLengthFiles) {
				if (Files.size(f) == 0) {
					_totalSkipped.incrementAndGet();
					return;	
				}
			}
			Path path;
			if (root == null) {
				path = f.getFileName();
			} else {
				path = root.relativize(f);
			}
			// The buffer is rewritten from the start because a worker reuses one buffer for every
			// file it sends.
			db.setPosition(0);
			db.put(path.toString());
			long streamId = _t.openStream(db);
			try {
				Stopwatch s = null;
				if (_info) {
					System.out.println("[" + id + "] Transmitting: " + f + " [" + DataSize.bytesToString(Files.size(f)) + "]");
					s = new Stopwatch();
					s.start();
				}
				LongFileInputStream is = new LongFileInputStream(f.toFile());
				long written;
				try {
					written = _t.send(streamId, is);
					_totalSent.incrementAndGet();
					_totalWritten.addAndGet(written);
				} finally {
					is.close();
				}
				if (_info) {
					Duration d = s.stop();
					double rate = DataSize.bytesToUnitSizePerSecond(written, d.convertToSeconds());
					String rateUnits = DataSize.bytesToRate(written, d.convertToSeconds());
					System.out.println("[" + id + "] Transmitted: " + f + ": " + written + " [" + DataSize.bytesToString(written) + "] in " +  d + " at " + rate + " " + rateUnits);
				}
			} catch (Throwable t) {
				// Only a failure closes the stream here; the exception is then rethrown unchanged.
				_t.close(streamId);
				throw t;
			}
		} catch (FileNotFoundException fne) {
		} catch (AccessDeniedException ade) {
			// A missing file is dropped without any count by the empty catch above, while denied
			// access is counted and reported.
			_totalAccessDenied.incrementAndGet();
			System.out.println("Access denied: " + f);
		} 
	}
	
	/**
	 * Returns at once in synchronous mode, where nothing is tracked. Otherwise it waits on this
	 * object's monitor until the tracking list is empty; wait releases the lock so workers can
	 * call remove, and the waiter count lets remove skip notifyAll when nobody waits.
	 */
	public synchronized void waitToComplete() {
		if (_tt == null) {
			return;
		}
		if (_tt.size() == 0) {
			return;
		}
		_nbWaitToComplete++;
		try {
			while (_tt.size() > 0) {
				try {
					this.wait();
				} catch (Throwable t) {
				}
			}
		} finally {
			_nbWaitToComplete--;
		}
	}
	
	/**
	 * Waits for tracked files, then queues one end marker per worker so that each task leaves its
	 * loop. Because the queue is FIFO, every marker comes after all files already queued.
	 */
	public void terminate() {
		waitToComplete();
		if (_ftx != null) {
			for (int i = 0; i < _ftx.size(); i++) {
				try {
					send(null, null);
				} catch (Throwable t) {
				}
			}
		}
	}
}
