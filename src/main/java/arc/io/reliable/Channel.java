package arc.io.reliable;

import arc.clock.SystemClock;
import arc.utils.ArraySet;
import arc.utils.BufferPool;
import arc.utils.Duration;
import arc.utils.ListUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Transparent way for buffering partially completed writes over transports with failure detection and rerouting
 */
public class Channel implements TransportMonitor {

	/**
	 * A wait time of 60 seconds, used when waiting for a new transport
	 */
	public static final long DEFAULT_MAX_WAIT_TIME = 60 * 1000L;
	/**
	 * A wait time of 1 second, used to know when we are likely to be dealing with a 'wrong' channel/transport
	 */
	public static final long MAX_WAIT_TIME_TO_DISCONNECT = 1 * 1000L;

	public static final long MAX_MESSAGE_ID = 0xfffffffeL;
	public static final long UNSPECIFIED_MESSAGE_ID = -1L;

	/**
	 * The list that is returned when a send did not complete
	 */
	private static final List<Data> DID_NOT_SEND = new ArrayList<Data>(0);

	/**
	 * The default channel initiator, if null, a channel initiator must be explicitly provided
	 */
	private static ChannelInitiator _dci = null;

	/**
	 * Set to true to enable logging
	 */
	private static volatile boolean _logging = false;

	/**
	 * Number of milliseconds to wait for a transport to be established before giving up
	 */
	private static volatile long _defaultMaxWaitTime = DEFAULT_MAX_WAIT_TIME;

	/**
	 * This is the default buffer size used by the channel in buffering data for transmission and re-transmission
	 */
	private static volatile int _defaultBufferSize = 64 * 1024;

	private long _id;

	private int _tid = 1;

	/**
	 * (Optional) channel monitor to be notified of channel level events
	 */
	private ChannelMonitor _cm;

	/**
	 * List of transports that make up the physical/virtual channel, initialized at creation time either via a create
	 * or an accept. If the transport list is empty and the channel is connecting to a remote, the client/transfer thread
	 * blocks until a new transport is created, otherwise the transfer thread blocks until a transport is received from
	 * the remote by the channel thread acceptor.
	 */
	private List<Transport> _ts;

	/**
	 * The buffer pool used for buffering data on input/output. When data is written, it is written into a buffer from
	 * the pool and remains there until acknowledged by the remote.
	 */
	private BufferPool _bp;
	
	/**
	 * Optional reference to the channel initiator that created this channel (on client or server side)
	 */
	private ChannelInitiator _ci;

	/**
	 * Number of times we failed to create a transport or removed a transport during the lifetime of this channel
	 */
	private long _nbConnectFailures;

	/**
	 * Number of times a transport failed during this channel session
	 */
	private long _nbFailures;

	private long _messageId = 1;
	
	private long _maxWaitTime = _defaultMaxWaitTime;

	private Log _log;

	/**
	 * Number of times a transport has been added
	 */
	private long _add = 0;

	/**
	 * Without an initiator the channel is the accepting side, so the transport list starts empty
	 * and is filled by addTransport; with one, connect must run first to create the list.
	 */
	protected Channel(long id, ChannelInitiator ci) {
		_id = id;
		_ci = ci;
		// Every transport added later shares this pool, so buffers read from any transport are
		// returned to the same pool.
		_bp = new BufferPool(_defaultBufferSize, Integer.MAX_VALUE);
		if (ci == null)
			_ts = new LinkedList<Transport>();
		if (_logging)
			_log = new Log();
	}

	public static void setLogging(boolean logging) {
		_logging = logging;
	}

	public static long defaultMaxWaitTime() {
		return _defaultMaxWaitTime;
	}

	public static void setDefaultMaxWaitTime(long ms) {
		_defaultMaxWaitTime = ms;
	}

	/**
	 * Get the channel id
	 *
	 * @return id of the channel
	 */
	public long id() {
		return _id;
	}

	/**
	 * Get the current buffer size
	 * @return the current minimum buffer size of the buffer pool
	 */
	public int bufferSize() {
		return _bp.minBufferSize();
	}

	/**
	 * Set the buffer size
	 *
	 * @param size minimum buffer size to set on the buffer pool
	 */
	public void setBufferSize(int size) {
		_bp.setMinBufferSize(size);
	}

	protected BufferPool bufferPool() {
		return _bp;
	}

	public void connect(int nbTransports) throws IOException {
		connect(nbTransports, null);
	}

	public void connect(int nbTransports, ChannelMonitor cm) throws IOException {
		_cm = cm;
		_ts = new ArrayList<Transport>(nbTransports);
		for (int i = 0; i < nbTransports; ++i)
			createNewTransport(true, 0);
	}

	public void disconnect() throws IOException {
		if (_ts == null)
			return;
		for (Transport t : _ts) {
			try {
				t.disconnect(_log);
			} catch (Throwable e) { /* close quietly */ }
		}
	}

	/**
	 * Specify a default initiator - used by convenience methods if no channel initiator is provided
	 * @param ci the default channel initiator, see {@link #create()} and {@link #create(ChannelInitiator)}
	 */
	public static void setChannelInitiator(ChannelInitiator ci) {
		_dci = ci;
	}

	public static boolean supported() {
		if (_dci == null)
			return false;
		return supported(_dci);
	}

	public static boolean supported(ChannelInitiator ci) {
		return ci.channelsAreSupported();
	}

	public static Channel create() throws Throwable {
		if (_dci == null)
			throw new AssertionError("No default channel initiator");
		return create(_dci);
	}

	public static Channel create(ChannelInitiator ci) throws Throwable {
		long id = ci.allocateChannelId();
		return new Channel(id, ci);
	}

	/**
	 * Add/accept a new transport - may be called from another thread at any time
	 *
	 * @param t transport to accept
	 */
	public void addTransport(Transport t) {
		// Integer.MIN_VALUE matches no transport id in the search below, so in practice this only
		// adds, although the log line tests for MAX_VALUE and will show REPLACE.
		replaceTransport(Integer.MIN_VALUE, t);
	}

	public synchronized void replaceTransport(int id, Transport t) {
		if (_log != null)
			_log.println("[channel=" + id() + ", transport=" + t.id() + "]: " + (id == Integer.MAX_VALUE ? "ADD" : "REPLACE: " + id));
		if (id != Integer.MAX_VALUE) {
			for (Transport rt : _ts) {
				if (rt.id() == id) {
					try {
						rt.disconnect(_log);
					} catch (Throwable e) { /* close quietly */ }
					_ts.remove(rt);
					break;
				}
			}
		}
		_ts.add(t);
		// Waiters in waitForTransport and relinquish are woken by the notifyAll below.
		++_add; // lets a waiting receive notice that a transport was added
		t.setBufferPool(_bp);
		notifyAll();
	}

	private static class TransportAndResend {
		private Transport _t;
		private Set<Data> _resend;

		public TransportAndResend(Transport t, Set<Data> resend) {
			_t = t;
			_resend = resend;
		}

		public Transport transport() {
			return _t;
		}

		public Set<Data> resend() {
			return _resend;
		}
	}

	/**
	 * Removes disconnected transports, gathering their unacknowledged data into a sorted set for
	 * resending, makes sure at least one transport exists, then picks the one with the fewest
	 * outstanding items. Example: outstanding counts 3, 1, 1 pick the first transport with 1.
	 */
	private synchronized TransportAndResend nextTransport() throws IOException {
		Set<Data> resend = null;
		List<Transport> toRemove = null;
		for (Transport t : _ts) {
			if (t.connected())
				continue;
			if (toRemove == null)
				toRemove = new ArrayList<Transport>();
			toRemove.add(t);
			List<Data> outstanding = t.outstanding();
			if (!ListUtil.isEmpty(outstanding)) {
				if (resend == null)
					resend = new TreeSet<Data>();
				resend.addAll(outstanding);
			}
		}
		if (toRemove != null)
			_ts.removeAll(toRemove);

		// An empty list either blocks for the remote to supply a transport or creates one locally;
		// a waitForTransport timeout ends the send with a non-recoverable failure.
		if (_ts.isEmpty()) {
			if (_ci == null)
				waitForTransport(1);
			else
				createNewTransport(false, 0);
		}

		Transport tt = null;
		int nbo = 0;
		for (Transport t : _ts) {
			int noa = t.numberOutstanding();
			if (tt == null) {
				tt = t;
				nbo = noa;
				continue;
			}
			if (noa < nbo) {
				tt = t;
				nbo = noa;
			}
		}

		return new TransportAndResend(tt, resend);
	}

	/**
	 * After the new data goes out, ACKs are polled and any data a failed transport held is sent
	 * again, until a poll finds nothing to resend.
	 */
	public void send(Data d) throws IOException {
		sendOrResend(d, null);

		List<Data> outstanding = readACKs();
		while (!ListUtil.isEmpty(outstanding)) { // keep going until everything has been re-transmitted and confirmed
			sendOrResend(null, outstanding);
			outstanding = readACKs();
		}
	}

	private void sendOrResend(Data d, List<Data> outstanding) throws IOException {
		sendOrResend(d, outstanding, null);
	}

	/**
	 * Loops until d and everything in the resend set have gone out. Once resending is needed, d
	 * joins the resend set so it goes out in the same pass; each failed attempt polls ACKs and, on
	 * the accepting side, waits 1 ms for a new transport.
	 */
	private void sendOrResend(Data d, List<Data> outstanding, Set<Transport> exclude) throws IOException {
		if (d == null && ListUtil.isEmpty(outstanding))
			return;
		Set<Data> resend = outstanding == null ? null : new ArraySet<Data>(outstanding);
		boolean sending = true;
		while (sending) {
			TransportAndResend tr = nextTransport();
			Transport t = tr.transport();
			if (tr.resend() != null) {
				if (resend == null)
					resend = tr.resend();
				else
					resend.addAll(tr.resend());
				if (d != null)
					resend.add(d); // if we have a new d and we have to resend, add the new d to the resend list
			}

			// never use an excluded transport
			if (exclude != null && exclude.contains(t))
				continue;

			if (resend != null) { // resend trumps d - we are going to assign d on the resend pass
				sending = false;
				// Iterates over a copy because resend is changed inside the loop; each item is
				// removed only after it was sent.
				for (Data dd : new ArrayList<Data>(resend)) {
					if (_log != null)
						_log.println("[channel=" + id() + ", transport=" + t.id() + "]: RESEND: " + dd.message() + ": " + dd.offset());
					outstanding = send(t, dd);
					// Identity comparison: DID_NOT_SEND is a shared marker list, told apart from a
					// real empty list by reference.
					if (outstanding == DID_NOT_SEND) {
						sending = true;
						break;
					}
					if (!ListUtil.isEmpty(outstanding)) {
						resend.addAll(outstanding);
						sending = true;
						break;
					}
					resend.remove(dd);
				}
			}

			else {
				outstanding = send(t, d);  // null means we got to send it so we are done
				if (outstanding == null)
					return;
				if (!ListUtil.isEmpty(outstanding)) {
					resend = new ArraySet<Data>(outstanding);
					resend.add(d);
				}
			}

			if (sending) { // if we are going to resend, see if what we are reading takes us anywhere
				outstanding = readACKs();
				if (!ListUtil.isEmpty(outstanding)) {
					if (resend == null)
						resend = new ArraySet<Data>(outstanding);
					else
						resend.addAll(outstanding);
				}
				if (_ci == null) {
					// see if new transport on client is open
					relinquish(1);
				}
			}
		}
	}

	private synchronized void relinquish(long nb) {
		try {
			wait(nb);
		} catch (Throwable e) { /* quietly */ }
	}

	/**
	 * Returns null on success, DID_NOT_SEND when the transport refused the data, or the failed
	 * transport's outstanding data after it was closed.
	 */
	private List<Data> send(Transport t, Data d) throws IOException {
		try {
			// The transport is recorded on the data so the input side can report a failure against
			// the right transport.
			d.setTransport(t); // if anything goes wrong during the send and we have to re-send, then it goes on a different channel/transport
			if (_log != null)
				_log.println("[channel=" + id() + ", transport=" + t.id() + "]: SEND: " + d.message() + ": " + d.offset());
			if (t.send(_log, d))
				return null; // we are good to go
			return DID_NOT_SEND;// we may not be good to go - need to resend d
		} catch (ExNonRecoverableFailure nrf) {
			// non-recoverable - disconnect and give up
			try {
				t.disconnect(_log);
			} catch (Throwable e) { /* close quietly */ }
			throw nrf;
		} catch (IOException ioe) {
			// this transport has failed - close it and hand back what it had outstanding
			closeTransport(t, true, ioe);
			return t.outstanding();
		}
	}

	/**
	 * Attempt to read ACKs, return those that will require a re-SEND
	 *
	 * @return List of items to be re-sent
	 *
	 * @throws IOException on a non-recoverable failure or when a failure is not accepted by the monitor
	 */
	private synchronized List<Data> readACKs() throws IOException {
		for (Transport t : _ts) {
			try {
				long off = t.nextDataOffset(_log, false);
				if (off != -2L)
					continue;
				closeTransport(t, true, null);
				return t.outstanding(); // this will be a set of incomplete data - send it all!
			} catch (ExNonRecoverableFailure nrf) {
				// non-recoverable - disconnect and give up
				try {
					t.disconnect(_log);
				} catch (Throwable e) { /* close quietly */ }
				throw nrf;
			} catch (IOException ioe) {
				// this transport has failed - close it and hand back what it had outstanding
				closeTransport(t, true, ioe);
				return t.outstanding();
			}
		}
		return null;
	}

	public synchronized int available(long offset) throws IOException {
		for (Transport t : _ts) {
			long off = t.nextDataOffset(_log, false);
			if (off == offset)
				return t.dataLength();
		}
		return 0;
	}

	/**
	 * Called when a client is requesting data from the channel at a given message and offset
	 *
	 * @param message id of the message requested, or {@link #UNSPECIFIED_MESSAGE_ID} for whatever comes first
	 * @param offset starting/next offset for the data requested
	 * @param length recommended maximum length of the data
	 * @return either null (at end) or data read from transport
	 * @throws IOException on a non-recoverable failure or when a failure is not accepted by the monitor
	 */
	public synchronized Data receive(long message, long offset, int length) throws IOException {
		long totalTimeWaited = 0;
		int nbTimesWaited = 1;
		long add = _add;
		boolean receiving = true;
		while (receiving) {
			int nbEOD = 0;
			boolean closedTransport = false;
			// _add changes under replaceTransport, which can happen while wait releases the
			// monitor.
			if (add != _add) {
				// a transport has been added - restart the deadlock detection
				add = _add;
				totalTimeWaited = 0;
				nbTimesWaited = 1;
			}
			for (Transport t : _ts) {
				try {
					boolean discarding = true;
					while (discarding) {
						long off = t.nextDataOffset(_log, false);
						if (off == offset) {
							if (message == UNSPECIFIED_MESSAGE_ID) // if unspecified, return SOONEST data
								return t.nextData(_log, length, _bp, null);
							long mid = t.messageId();
							if (mid == message) // otherwise, message IDs must match
								return t.nextData(_log, length, _bp, null);
							// Data at the wanted offset that belongs to an older message is stale
							// and is dropped.
							if (mid < message) {
								// an older message at the requested offset - drop it and look again
								Data d = t.nextData(_log, Integer.MAX_VALUE, _bp, null);
								d.discard();
								if (_log != null)
									_log.println("[channel=" + id() + ", transport=" + t.id() + "]: waiting for message: " + message + ", DISCARDED: " + d);
								totalTimeWaited = 0;
								nbTimesWaited = 1;
								continue;
							}
						}

						discarding = false;
						// -1 is end of data
						if (off < 0) {
							if (off == -1)
								++nbEOD;
							continue;
						}

						long mid = t.messageId();
						if (mid < message) {
							// the message we have is lower than the one we want - drain the transport
							Data d = t.nextData(_log, Integer.MAX_VALUE, _bp, null);
							d.discard();
							if (_log != null)
								_log.println("[channel=" + id() + ", transport=" + t.id() + "]: waiting for message: " + message + ", DISCARDED: " + d);
							// progress was made, so restart the wait accounting
							totalTimeWaited = 0;
							nbTimesWaited = 1;
							continue;
						}

						if (mid == message && off < offset) { // this offset is before the requested offset, try again on something later
							Data d = t.nextData(_log, Integer.MAX_VALUE, _bp, null);
							d.discard();
							if (_log != null)
								_log.println("[channel=" + id() + ", transport=" + t.id() + "]: waiting for message: " + message + ", DISCARDED: " + d);
							// progress was made, so restart the wait accounting
							totalTimeWaited = 0;
							nbTimesWaited = 1;
							discarding = true;
							continue;
						}

						// keep waiting for data until the disconnect threshold is passed
						if (totalTimeWaited <= MAX_WAIT_TIME_TO_DISCONNECT)
							continue;
						// we have waited a long time and have not seen data flow - this is the scenario that leads to deadlock
						if (_log != null) {
							String avail = null;
							try {
								for (Transport tt : _ts) {
									long noff = tt.nextDataOffset(_log, false);
									if (avail == null)
										avail = "[";
									else
										avail += ", ";
									avail += tt.id() + " -> " + noff;
								}
								avail += "]";
							} catch (Throwable e) { /*quietly */ }
							if (avail == null)
								avail = "[]";
							_log.println("[channel=" + id() + ", transport=" + t.id() + "]: DEADLOCK (waited " + Duration.duration(totalTimeWaited).convertToSeconds() + "): closing transport: waiting for " + offset + ", but found " + avail);
						}
						// reset the total accumulation for the next transport
						totalTimeWaited = 0;
						nbTimesWaited = 1;
						closeTransport(t, false, null); // close the transport and try it all again - not counted as a failure
						// Breaking out is needed because closeTransport changed _ts, so continuing
						// the iteration would risk a ConcurrentModificationException.
						closedTransport = true; // the transport list has changed, so start over
						break;
					}
					if (!closedTransport)
						continue;
					break;
				} catch (ExNonRecoverableFailure nrf) {
					t.writeError(nrf);
					try {
						t.disconnect(_log);
					} catch (Throwable e) { /* close quietly */ }
					throw nrf;
				} catch (IOException ioe) {
					closeTransport(t, true, ioe);
					sendOrResend(null, t.outstanding());
					totalTimeWaited = 0;
					nbTimesWaited = 1;
					closedTransport = true;
					break;
				}
			} // for

			if (!closedTransport) {
				// Null is returned only when every transport reports end of data; the transports
				// are reset so the next message can start.
				if (nbEOD == _ts.size()) {
					for (Transport t : _ts)
						t.reset(_log);
					return null; // EOD - on all of them
				}
				totalTimeWaited += waitUntilDataIsAvailable(_ts, nbTimesWaited);
				++nbTimesWaited;
			}
		}
		return null;
	}

	/**
	 * Disconnect and remove a transport, counting it as a connect failure
	 *
	 * @param t transport to remove
	 */
	private synchronized void remove(Transport t) {
		++_nbConnectFailures;
		try {
			t.disconnect(_log);
		} catch (IOException e) {}
		_ts.remove(t);
	}

	protected void failed(Transport t, IOException ioe) throws IOException {
		closeTransport(t, true, ioe);
		sendOrResend(null, t.outstanding());
	}

	private void closeTransport(Transport t, boolean failed, IOException ioe) throws IOException {
		closeTransport(t, failed, ioe, false);
	}

	/**
	 * preserveTotalNumber makes the accepting side wait until the list is back to its size before
	 * removal rather than just one transport. The size is read before remove so it counts the
	 * failed transport.
	 */
	private void closeTransport(Transport t, boolean failed, IOException ioe, boolean preserveTotalNumber) throws IOException {
		List<Data> outstanding = t.outstanding();
		if (_log != null) {
			String op = failed ? "FAILED" : "CLOSED";
			String outs = "";
			if (outstanding != null) {
				for (Data dd : outstanding) {
					outs += "\n    ";
					outs += dd;
				}
			}
			_log.println("[channel=" + id() + ", transport=" + t.id() + "]: Transport " + op + ": " + "outstanding=" + (outstanding == null ? 0 : outstanding.size()) + outs);
		}
		int size = preserveTotalNumber ? _ts.size() : 1;
		remove(t);
		if (failed) {
			++_nbFailures;
			// The monitor decides whether failures are tolerated; returning false turns this into
			// a non-recoverable failure.
			if (_cm != null && !_cm.failed(this, ioe, _nbFailures))
				throw new ExNonRecoverableFailure("Too many failures", ioe);
		}

		if (_ci == null)
			waitForTransport(size);
		else
			createNewTransport(false, t.id());
	}

	/**
	 * Retries once a second on IOException for as long as the monitor accepts it; with no monitor
	 * it retries forever. Transport ids come from _tid and are never reused.
	 */
	private void createNewTransport(boolean initial, int remove) throws IOException {
		boolean waiting = true;
		while (waiting) {
			// only cycle on IOException - anything else is non-recoverable
			try {
				Transport t = _ci.createTransport(this, _tid++, remove);
				t.setTransportMonitor(this);
				_ts.add(t);

				if (_log != null)
					_log.println("[transport=" + t.id() + "]: CREATED TRANSPORT: total=" + _ts.size());

				if (_cm != null)
					_cm.connected(this, t, _ts.size());
			} catch (ExNonRecoverableFailure nrf) {
				throw nrf;
			} catch (IOException ioe) {
				++_nbConnectFailures;
				if (_cm != null && !_cm.failedToCreate(this, initial, ioe, _nbConnectFailures))
					throw ioe;
				try {
					Thread.sleep(1000);
				} catch (Throwable e) { /* client retrying */ }
				continue;
			}
			break;
		}
	}

	/**
	 * Times out once _maxWaitTime has passed in total since entry, not per wait.
	 */
	private synchronized void waitForTransport(int minNb) throws IOException {
		long t1 = SystemClock.currentTimeMillis();
		while ((_ts.size() < minNb)) {
			try {
				wait(_maxWaitTime);
			} catch (Throwable e) { /* quiet */ }
			long t2 = SystemClock.currentTimeMillis();
			if (t2 - t1 >= _maxWaitTime)
				throw new ExNonRecoverableFailure("Timed out waiting for client to establish transport after " + Duration.duration(t2 - t1).seconds() + " second(s)");
		}
	}

	/**
	 * Wait up to the given number of milliseconds for data to become available
	 *
	 * @return the number of milliseconds actually waited
	 */
	private synchronized long waitUntilDataIsAvailable(List<? extends Producer> ts, long ms) throws IOException {
		long t1 = SystemClock.currentTimeMillis();
		try {
			wait(ms);
		} catch (Throwable e) { /* quiet */ }
		long t2 = SystemClock.currentTimeMillis();
		return t2 - t1;
	}

	public synchronized void flush() throws IOException {
		for (Transport t : _ts)
			t.flush();
	}

	/**
	 * Tell all transports to buffer the end of data
	 */
	public synchronized void writeEndOfData(long message, long offset) throws IOException {
		if (_log != null)
			_log.println("[channel=" + id() + ", transport=" + id() + "]: WRITE EOD (DRAIN): " + message + ": " + _ts.size());

		boolean draining = true;
		while (draining) {
			draining = false;
			for (Transport t : _ts) {
				try {
					t.waitToDrain(_log, id(), message, offset);
				} catch (ExNonRecoverableFailure nrf) {
					// non-recoverable - disconnect and give up
					try {
						t.disconnect(_log);
					} catch (Throwable e) { /* close quietly */ }
					throw nrf;
				} catch (IOException ioe) {
					closeTransport(t, true, ioe, true);
					// resend what the failed transport had outstanding, then drain again
					sendOrResend(null, t.outstanding());
					draining = true;
					break;
				}
			}
		}

		// send the end of data on every transport
		Set<Transport> sent = new ArraySet<Transport>();
		boolean sending = true;
		while (sending) {
			sending = false;
			if (_log != null)
				_log.println("[channel=" + id() + ", transport=" + id() + "]: WRITE EOD (SEND): " + message + ": " + _ts.size());
			for (Transport t : _ts) {
				if (sent.contains(t))
					continue;
				List<Data> outstanding = writeEndOfData(t, message, offset);
				if (outstanding == DID_NOT_SEND) {
					sending = true;
					break;
				}
				if (!ListUtil.isEmpty(outstanding)) {
					// other stuff is still to be sent - send it before you send the EOD part
					// skipping the transports that already got the end of data
					sendOrResend(null, outstanding, sent);
					if (_log != null)
						_log.println("[channel=" + id() + ", transport=" + id() + "]: WRITE EOD (RE-SEND): " + message + ": " + _ts.size());
					sending = true;
					break;
				}
				sent.add(t);
			}
		}
	}

	/**
	 * On failure with nothing outstanding the loop retries end of data on the remaining
	 * transports; otherwise the outstanding data must be resent before end of data.
	 */
	private List<Data> writeEndOfData(Transport t, long message, long offset) throws IOException {
		try {
			t.writeEndOfData(_log, id(), message, offset);
			return null;
		} catch (IOException tt) {
			closeTransport(t, true, tt);
			List<Data> outstanding = t.outstanding();
			if (ListUtil.isEmpty(outstanding))
				return DID_NOT_SEND;
			return t.outstanding();
		}
	}

	public long numberOfFailures() {
		return _nbConnectFailures;
	}

	public synchronized void writeError(Throwable tt) throws IOException {
		if (_ts.size() > 0) {
			Transport t = _ts.get(0);
			t.writeError(tt);
		}
	}

	public int preferredIoMultiple() {
		return 64 * 1024;
	}

	@Override
	public void sent(long offset, int length) {
		if (_cm != null)
			_cm.sent(this, offset, length);
	}

	@Override
	public void acknowledged(long offset, int length) {
		if (_cm != null)
			_cm.acknowledged(this, offset, length);
	}

	@Override
	public void received(long offset, int length) {
		if (_cm != null)
			_cm.received(this, offset, length);
	}

	public long allocateMessageId() {
		// Ids wrap back to 1 before MAX_MESSAGE_ID, so 0 and MAX_MESSAGE_ID are never handed out.
		if (_messageId >= MAX_MESSAGE_ID)
			_messageId = 1;
		return _messageId++;
	}

	public Log log() {
		return _log;
	}

}
