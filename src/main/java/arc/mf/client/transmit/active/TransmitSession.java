/*
 * Opens a receive session on a remote server and feeds it collections, whole objects, multi-part
 * objects and symlinks through one or more DestinationTransmitter instances. Callers use create,
 * which builds the session and runs establish: authorise, send
 * data.transmit.receive.session.create, store the returned transmission id and limits, build the
 * transmitter, then measure a ping. Transmit calls go to a transmitter and then bump counters
 * shared under the object monitor and in static byte totals. The session ends with waitToComplete,
 * which drains the transmitters and polls the server until it reports completion, or with
 * terminate or abort.
 */
package arc.mf.client.transmit.active;

import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.mf.client.RemoteServer;
import arc.mf.client.SecureToken;
import arc.mf.client.ServerClient;
import arc.mf.client.auth.RemoteServerAuthentication;
import arc.mf.client.auth.RemoteServerSecureTokenAuthentication;
import arc.mf.client.transmit.BytesTransmitted;
import arc.mf.client.transmit.ObjectAttributes;
import arc.mf.client.transmit.TransmitDestinationStatistics;
import arc.mf.client.transmit.TransmitOptions;
import arc.mf.client.transmit.TransmitSessionDestination;
import arc.mf.client.transmit.TransmitSessionStatistics;
import arc.mf.client.transmit.TransmitSessionSynopsis;
import arc.mf.client.transmit.TransmitSource;
import arc.mf.client.transmit.TransmitSourceStatistics;
import arc.utils.ListUtil;
import arc.utils.Transform;
import arc.utils.Transformer;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TransmitSession {

	/**
	 * 60 * 1000 = 60000 milliseconds, one minute.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 60 * 1000;

	/**
	 * Shared by every session; each constructor takes the next value, so ids start at 1 and
	 * totalNumberOfSessions reports how many sessions were ever created, not how many are active.
	 */
	private static final AtomicLong IDS = new AtomicLong();

	private long _id;
	private TransmitSessionDestination _td;
	private TransmitOptions _ops;

	private RemoteServer _rs;
	private RemoteServerAuthentication _auth;

	private TransmitSessionTransmitter _st;

	/**
	 * Server session id from the first authorisation; later connections reconnect with it instead
	 * of authorising again.
	 */
	private String _sid;
	/**
	 * Transmission id assigned by the server in establish and sent with every wait and destroy
	 * request.
	 */
	private String _tid;
	private int _readTimeout;
	private int _recommendedPartSize;
	private int _maxNbConnections;
	/**
	 * -1 means no ping has been measured; establish sets it only after the receive session exists.
	 */
	private long _initialPingTime = -1;
	private Object _applicationId;

	/**
	 * These counters are only changed in the synchronized transmitted* methods and read together
	 * in statistics, so a snapshot is consistent.
	 */
	private long _transmitted;
	private long _collectionsTransmitted;
	private long _objectsTransmitted;
	private long _objectSizeTransmitted;
	private long _symlinksTransmitted;
	/**
	 * Bytes handed to transmitters by this session, parts included, counted before an object has
	 * completed.
	 */
	private AtomicLong _bytes = new AtomicLong();
	/**
	 * Process-wide totals shared by all sessions; resetTotalNumberOfBytesTransmitted resets the
	 * time and count together.
	 */
	private static volatile long _byteResetTime = SystemClock.currentTimeMillis();
	private static AtomicLong _totalBytesTransmitted = new AtomicLong();

	private List<TransmitDestinationEndPoint> _deps;
	private List<DestinationTransmitter> _dts;
	/**
	 * Maps an object id to its index in _dts so later parts follow the initial part; created only
	 * when the server lists end points.
	 */
	private Map<Long, Integer> _affinity = null;

	/**
	 * Volatile so an abort on one thread is seen by transmit calls on other threads.
	 */
	private volatile boolean _aborted;

	/**
	 * If establish throws, the exception propagates and the half-built session is never returned.
	 */
	public static TransmitSession create(TransmitSource source,
			TransmitSourceStatistics ss, TransmitSessionDestination d,
			TransmitOptions ops) throws Throwable {
		TransmitSession ts = new TransmitSession(d, ops);
		ts.establish(source, ss);
		return ts;
	}

	/**
	 * Connection pooling is always enabled; with secure token authentication the pool is also
	 * given the token.
	 */
	protected TransmitSession(TransmitSessionDestination d, TransmitOptions ops) {
		_id = IDS.incrementAndGet();
		_td = d;
		_rs = new RemoteServer(d.connectionDetails());
		_auth = d.authentication();
		if (_auth instanceof RemoteServerSecureTokenAuthentication) {
			RemoteServerSecureTokenAuthentication sta = (RemoteServerSecureTokenAuthentication) _auth;
			_rs.setConnectionPooling(true, new SecureToken(sta.token()));
		} else {
			_rs.setConnectionPooling(true);
		}
		_ops = ops;
	}

	public String name() {
		if (_ops == null) {
			return null;
		}
		return _ops.name();
	}

	public String description() {
		if (_ops == null) {
			return null;
		}
		return _ops.description();
	}

	public long id() {
		return _id;
	}

	public String tid() {
		return _tid;
	}

	public int recommendedPartSize() {
		return _recommendedPartSize;
	}

	public int readTimeout() {
		// Always the fixed default, regardless of the connection.
		return DEFAULT_READ_TIMEOUT;
	}

	public String localBindAddress() {
		return _td.localBindAddress();
	}

	public int localBindPort() {
		return _td.localBindPort();
	}

	public String destinationName() {
		return _td.name();
	}

	/**
	 * A pooled connection may already carry a session; a fresh one is authorised or reconnected by
	 * establishSession.
	 */
	protected ServerClient.Connection connect() throws Throwable {
		ServerClient.Connection cxn = _rs.open();
		if (cxn.hasSession()) {
			/*
			 * already been established.
			 */
			return cxn;
		}
		establishSession(cxn);
		return cxn;
	}

	public boolean hasInitialPingTime() {
		if (_initialPingTime == -1) {
			return false;
		}
		return true;
	}

	public long initialPingTime() {
		return _initialPingTime;
	}

	public boolean hasObjectQueue() {
		return _st.hasObjectQueue();
	}

	public int objectQueueSize() {
		return _st.objectQueueSize();
	}

	/**
	 * Round trip in milliseconds, e.g. t1 = 1000 and t2 = 1012 give 12; closing in finally hands
	 * the connection back.
	 */
	public long ping() throws Throwable {
		ServerClient.Connection cxn = connect();
		try {
			long t1 = SystemClock.currentTimeMillis();
			cxn.ping(0);
			long t2 = SystemClock.currentTimeMillis();
			return t2 - t1;
		} finally {
			cxn.close();
		}
	}

	/**
	 * Per-destination figures come from each transmitter; the byte count is read from its atomic
	 * before the snapshot is built.
	 */
	public synchronized TransmitSessionStatistics statistics() {
		long bytes = _bytes.get();
		List<TransmitDestinationStatistics> tds = Transform.transformNE(_dts,
				new Transformer<DestinationTransmitter, TransmitDestinationStatistics>() {
					@Override
					public TransmitDestinationStatistics transform(
							DestinationTransmitter dt) throws Throwable {
						return dt.statistics();
					}
				});
		return new TransmitSessionStatistics(_transmitted,
				_collectionsTransmitted, _objectsTransmitted,
				_objectSizeTransmitted, _symlinksTransmitted, bytes, tds);
	}

	/**
	 * Synchronized so that two connections opened at once cannot both authorise; the first stores
	 * _sid and the second reconnects with it.
	 */
	private synchronized void establishSession(ServerClient.Connection cxn)
			throws Throwable {
		if (_sid == null) {
			_sid = _auth.authorize(cxn);
		} else {
			cxn.reconnect(_sid);
		}
	}

	/**
	 * The connection is closed before ping, which opens its own through connect.
	 */
	private void establish(TransmitSource source, TransmitSourceStatistics ss)
			throws Throwable {
		ServerClient.Connection cxn = connect();
		try {
			XmlStringWriter w = new XmlStringWriter();
			String name = name();
			if (name != null) {
				w.add("name", name);
			}
			String desc = description();
			if (desc != null) {
				w.add("description", desc);
			}
			w.add("dst", _td.destination());
			// A value set on the destination overrides the one from the options.
			if (_td.forceToStableStorageHasBeenSet()) {
				w.add("force-to-stable-storage", _td.forceToStableStorage());
			} else {
				w.add("force-to-stable-storage",
						TransmitOptions.forceToStableStorage(_ops));
			}
			w.add("gen-csum", TransmitOptions.generateCheckSums(_ops));
			// -1 stands for unknown, so totals are only sent when source statistics were supplied.
			long totalNumber = -1;
			long totalSize = -1;
			if (ss != null) {
				totalNumber = ss.totalNumberToTransmit();
				totalSize = ss.objectSize();
			}
			if (totalNumber != -1) {
				w.add("total-number-to-transmit", totalNumber);
			}
			if (totalSize != -1) {
				w.add("total-size-to-transmit", totalSize);
			}
			w.add("max-nb-connections", _td.maxNbConnections());
			XmlDoc.Element re = cxn.execute("data.transmit.receive.session.create",
					w.document());
			_tid = re.value("tid");
			_recommendedPartSize = re.intValue("recommended-part-size");
			_maxNbConnections = re.intValue("max-nb-connections");
			_deps = re.elements(
					"destination",
					new Transformer<XmlDoc.Element, TransmitDestinationEndPoint>() {

						@Override
						public TransmitDestinationEndPoint transform(XmlDoc.Element de)
								throws Throwable {
							// Only http and tcpip are accepted; any other protocol fails the whole
							// establish with an AssertionError.
							String protos = de.value("protocol");
							int proto;
							// 1 = http, 2 = tcpip
							if (protos.equalsIgnoreCase("http")) {
								proto = 1;
							} else if (protos.equalsIgnoreCase("tcpip")) {
								proto = 2;
							} else {
								throw new AssertionError(
										"Unsupported tranmission protocol: "
												+ protos);
							}
							String host = de.value("host");
							int port = de.intValue("port");
							boolean encrypt = de.booleanValue("encrypt");
							// Missing limits default to 0 and Long.MAX_VALUE, so an end point
							// without them accepts any length; a missing connection limit falls
							// back to the session-wide value.
							long minSize = de.longValue("min-size", 0);
							long maxSize = de.longValue("max-size",
									Long.MAX_VALUE);
							int maxNbConnections = de.intValue(
									"max-nb-connections", _maxNbConnections);
							String token = de.value("token");
							return new TransmitDestinationEndPoint(proto, host,
									port, encrypt, minSize, maxSize,
									maxNbConnections, token);
						}
					});
			if (ListUtil.isNotEmpty(_deps)) {
				_affinity = new ConcurrentHashMap<Long, Integer>();
			}
			createTransmitDestinations();
		} finally {
			cxn.close();
		}
		_initialPingTime = ping();
	}

	private void createTransmitDestinations() {
		// A checksum setting on the destination overrides the options.
		boolean checkSum = TransmitOptions.generateCheckSums(_ops);
		if (_td.checkSumHasBeenSet()) {
			checkSum = _td.checkSum();
		}
		_dts = ListUtil.addTo(
				_dts,
				new DestinationTransmitter(this, checkSum,
						new ServerEndPoint() {

							@Override
							public String address() {
								return _rs.host();
							}

							@Override
							public ServerClient.Connection connect() throws Throwable {
								return TransmitSession.this.connect();
							}

							@Override
							public int maxNumberOfConnections() {
								return _maxNbConnections;
							}

							@Override
							public long ping() throws Throwable {
								return TransmitSession.this.ping();
							}

							@Override
							public int sendBufferSize() {
								// -1 is returned when the server has no send buffer size
								// configured.
								Integer sbs = _rs.sendBufferSize();
								if (sbs == null) {
									return -1;
								}
								return sbs;
							}
						}));
		if (_deps != null) {
			for (TransmitDestinationEndPoint point : _deps) {
				// additional end points are not used yet
			}
		}
	}

	/**
	 * With one transmitter it is returned with no reservation and no affinity entry. Otherwise the
	 * one with fewest pending items wins and ties keep the earlier index, e.g. pending 3, 1, 1
	 * picks index 1. The choice is reserved and, for an initial part, recorded so subsequent parts
	 * reach the same transmitter.
	 */
	private synchronized DestinationTransmitter pickDestinationForObject(
			long oid, long objectLength, boolean setAffinity) {
		if (_dts.size() == 1) {
			return _dts.get(0);
		}
		int minPending = Integer.MAX_VALUE;
		DestinationTransmitter dt = null;
		int idx = 0;
		for (int i = 0; i < _dts.size(); i++) {
			DestinationTransmitter dst = _dts.get(i);
			int pending = dst.pending();
			if (pending < minPending) {
				dt = dst;
				idx = i;
				minPending = pending;
			}
		}
		dt.reserverForObject();
		if (setAffinity) {
			_affinity.put(oid, idx);
		}
		return dt;
	}

	/**
	 * Each kind of item also bumps the overall _transmitted count.
	 */
	private synchronized void transmittedCollection() {
		_transmitted += 1;
		_collectionsTransmitted += 1;
	}

	private synchronized void transmittedObject(long length) {
		_transmitted += 1;
		_objectsTransmitted += 1;
		_objectSizeTransmitted += length;
	}

	private synchronized void transmittedSymlink() {
		_transmitted += 1;
		_symlinksTransmitted += 1;
	}

	public static long totalNumberOfSessions() {
		return IDS.get();
	}

	public static BytesTransmitted totalNumberOfBytesTransmitted() {
		return new BytesTransmitted(_byteResetTime,
				_totalBytesTransmitted.get());
	}

	public static void resetTotalNumberOfBytesTransmitted() {
		_byteResetTime = SystemClock.currentTimeMillis();
		_totalBytesTransmitted.set(0);
	}

	/**
	 * Later calls see the flag and do nothing; exceptions from destroying the server session are
	 * discarded.
	 */
	public void abort() {
		if (!_aborted) {
			_aborted = true;
			try {
				destroy();
			} catch (Throwable t) {
			}
		}
	}

	private void checkIfAborted() {
		if (_aborted) {
			// Thrown by every transmit entry point that calls this once abort has run.
			throw new ExTransmitSessionAborted(_id);
		}
	}

	/**
	 * Counted only after the transmitter call returns without throwing.
	 */
	public void transmitCollection(long oid, String path,
			ObjectAttributes attrs) throws Throwable {
		checkIfAborted();
		// always use the first destination.
		_dts.get(0).transmitCollection(oid, path, attrs);
		transmittedCollection();
	}

	/**
	 * Byte totals and the object count are updated after the transmitter accepts the data.
	 */
	public void transmitObject(long oid, String path, byte[] data, int length,
			boolean deallocate, ObjectAttributes attrs) throws Throwable {
		checkIfAborted();
		pickDestinationForObject(oid, length, false).transmitObject(oid, path,
				data, length, deallocate, attrs);
		_bytes.addAndGet(length);
		_totalBytesTransmitted.addAndGet(length);
		transmittedObject(length);
	}

	/**
	 * Bytes are counted here, but the object itself is counted only by completedObjectParts.
	 */
	public void transmitObjectInitialPart(long oid, String path, long nbParts,
			long objectLength, byte[] data, int length, boolean deallocate,
			ObjectAttributes attrs) throws Throwable {
		checkIfAborted();
		pickDestinationForObject(oid, length, true).transmitObjectInitialPart(
				oid, path, nbParts, objectLength, data, length, deallocate,
				attrs);
		_bytes.addAndGet(length);
		_totalBytesTransmitted.addAndGet(length);
	}

	public void transmitObjectSubsequentPart(long oid, long offset,
			byte[] data, int length, boolean deallocate) throws Throwable {
		checkIfAborted();
		if (_dts.size() == 1) {
			_dts.get(0).transmitObjectSubsequentPart(oid, offset, data, length,
					deallocate);
		} else {
			// A missing entry means no initial part was routed for this object, so there is no
			// transmitter to send to.
			Integer d = _affinity.get(oid);
			if (d == null) {
				throw new AssertionError(
						"Transmitting subsequent part before initial part");
			}
			_dts.get(d).transmitObjectSubsequentPart(oid, offset, data, length,
					deallocate);
		}
		_bytes.addAndGet(length);
		_totalBytesTransmitted.addAndGet(length);
	}

	/**
	 * Drops the routing entry and counts the object with its full length, not the length of the
	 * last part.
	 */
	public void completedObjectParts(long oid, long objectLength) {
		checkIfAborted();
		if (_affinity != null) {
			_affinity.remove(oid);
		}
		transmittedObject(objectLength);
	}

	/**
	 * Symlinks always go to the first transmitter.
	 */
	public void transmitSymlink(long oid, String path, String target,
			ObjectAttributes attrs) throws Throwable {
		_dts.get(0).transmitSymlink(oid, path, target, attrs);
		transmittedSymlink();
	}

	/**
	 * Server connections are discarded even if a transmitter's terminate throws.
	 */
	public void terminate() {
		try {
			if (_dts != null) {
				for (DestinationTransmitter dt : _dts) {
					dt.terminate();
				}
			}
		} finally {
			_rs.discard();
		}
	}

	public void completed() {
	}

	/**
	 * Every transmitter is terminated before the first one is waited on. The abort check comes
	 * after the waits, and the pool is discarded whether or not the wait succeeds.
	 */
	public TransmitSessionSynopsis waitToComplete() throws Throwable {
		try {
			if (_dts != null) {
				for (DestinationTransmitter dt : _dts) {
					dt.terminate();
				}
				for (DestinationTransmitter dt : _dts) {
					dt.waitToComplete();
				}
			}
			if (_aborted) {
				throw new AbortedException("Tranmission was aborted");
			}
			return waitForReceiverToComplete();
		} finally {
			_rs.discard();
		}
	}

	/**
	 * Each request waits up to 10 seconds on the server; the loop repeats until the server reports
	 * completion or a call throws. destroy-if-completed asks the server to remove the session once
	 * it is done.
	 */
	private TransmitSessionSynopsis waitForReceiverToComplete()
			throws Throwable {
		if (_aborted) {
			throw new AbortedException("Tranmit was aborted");
		}
		ServerClient.Connection cxn = connect();
		try {
			while (true) {
				XmlStringWriter w = new XmlStringWriter();
				w.add("tid", _tid);
				w.add("max-wait-time", 10 * 1000);
				w.add("destroy-if-completed", true);
				XmlDoc.Element re = cxn.execute(
						"data.transmit.receive.session.wait.to.complete",
						w.document());
				boolean complete = re.booleanValue("completed");
				if (complete) {
					// Start and end times arrive in milliseconds and become Dates; the total
					// transmit time is kept as a number.
					long startTime = re.longValue("stime/@millisec");
					long endTime = re.longValue("etime/@millisec");
					long totalTime = re.longValue("total-transmit-time/@ms");
					long transmitted = re.longValue("transmitted");
					long collections = re.longValue("collections");
					long objects = re.longValue("objects");
					long objectSize = re.longValue("total-object-size");
					long symlinks = re.longValue("symlinks");
					long failures = re.longValue("failures");
					TransmitSessionSynopsis tss = new TransmitSessionSynopsis(
							name(), description(), _td.name(), new Date(
									startTime), new Date(endTime), totalTime,
									_initialPingTime, transmitted, collections,
									objects, objectSize, symlinks, failures);
					return tss;
				}
			}
		} finally {
			cxn.close();
		}
	}

	public void destroy() throws Throwable {
		ServerClient.Connection cxn = connect();
		try {
			XmlStringWriter w = new XmlStringWriter();
			w.add("tid", _tid);
			// With error-if-not-found false, destroying a session the server already removed does
			// not fail.
			w.add("error-if-not-found", false);
			cxn.execute("data.transmit.receive.session.destroy", w.document());
		} finally {
			cxn.close();
		}
	}

	/**
	 * Must be called before hasObjectQueue or objectQueueSize, which use _st directly.
	 */
	protected void setTransmitter(TransmitSessionTransmitter st) {
		_st = st;
	}

}
