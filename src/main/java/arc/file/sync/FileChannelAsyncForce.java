package arc.file.sync;

import arc.io.IoInstrumentation;
import arc.utils.FileUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;

/**
 * Forces a file channel to storage on a background worker, so that writers do not wait for
 * each force. Requests go through the shared FileChannelForceRequestQueue, which merges a request
 * with one still waiting for the same channel.
 */
public class FileChannelAsyncForce {

	private FileChannel _fc;
	private long _autoForceAfter;
	private boolean _metadata;
	private IoInstrumentation _ioi;

	private long _unforced;
	private long _nbPending;
	private long _nbIssued;
	private IOException _failure;

	/**
	 * @param autoForceAfterBytes
	 *            if greater than 0, a force is requested each time this many bytes have been
	 *            written (see wrote()). With 0, forces are only requested through enqueue().
	 * @param metadata
	 *            whether the forces also write file metadata.
	 * @param ioi
	 *            optional instrumentation that records the time of each force.
	 */
	public FileChannelAsyncForce(FileChannel fc, long autoForceAfterBytes, boolean metadata, IoInstrumentation ioi) {
		_fc = fc;
		_autoForceAfter = autoForceAfterBytes;
		_metadata = metadata;
		_ioi = ioi;
		_unforced = 0;
		_nbPending = 0;
		_nbIssued = 0;
		_failure = null;
	}

	/**
	 * Counts bytes written to the channel, and requests a force once the auto-force threshold has
	 * been reached.
	 */
	public void wrote(int nbBytes) throws IOException {
		boolean force = false;
		// The counter is updated under the lock, but the request is made outside it, so the
		// monitor is not held while submitting.
		synchronized (this) {
			checkFailure();
			_unforced += nbBytes;
			// For example, with a threshold of 1048576, the write that brings the count to 1048576
			// or more makes a request, and enqueue() resets the count.
			if (_autoForceAfter > 0 && _unforced >= _autoForceAfter) {
				force = true;
			}
		}
		if (force) {
			enqueue();
		}
	}

	/**
	 * Requests one force of the channel.
	 */
	public void enqueue() throws IOException {
		synchronized (this) {
			checkFailure();
			// The count is reset before submitting, so bytes written after this point belong to
			// the next force.
			_unforced = 0;
		}
		FileChannelForceRequestQueue.submit(this);
	}

	/**
	 * Waits until every queued force has run, then forces any bytes counted since the last
	 * request. Returns the number of forces actually issued, which is lower than the number
	 * requested when requests were merged.
	 */
	public long sync() throws IOException {
		boolean force;
		synchronized (this) {
			// Woken by the notifyAll in force() after each queued force, whether it succeeded or
			// failed.
			while (_nbPending > 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Interrupted waiting for file channel forces");
				}
			}
			// The first failure of a background force is reported here and in every later call,
			// because it is never cleared.
			checkFailure();
			force = _unforced > 0;
			_unforced = 0;
		}
		if (force) {
			// The remaining bytes are forced on the calling thread, outside the lock.
			FileUtil.forceToStorage(_fc, _metadata, _ioi);
			synchronized (this) {
				_nbIssued++;
			}
		}
		synchronized (this) {
			return (_nbIssued);
		}
	}

	/**
	 * Each count added here must be matched by one call to force(), or sync() waits forever.
	 */
	synchronized void queued() {
		_nbPending++;
	}

	/**
	 * Runs one queued force (called by the queue's worker).
	 */
	void force() {
		IOException failure = null;
		try {
			FileUtil.forceToStorage(_fc, _metadata, _ioi);
		} catch (IOException e) {
			failure = e;
		}
		synchronized (this) {
			if (failure == null) {
				_nbIssued++;
			} else if (_failure == null) {
				_failure = failure;
			}
			// The count is lowered even on failure, so that sync() can return and report the
			// failure.
			_nbPending--;
			notifyAll();
		}
	}

	private void checkFailure() throws IOException {
		if (_failure != null) {
			throw new IOException("Asynchronous force of file channel failed: " + _failure.getMessage(), _failure);
		}
	}
}
