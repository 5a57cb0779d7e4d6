/*
 * Walks a sequence of object references, matches each to a construct from the current profile, and
 * exports the matched assets and collections to local files through a Consumer callback. process()
 * drives the loop and hands each match to the construct, which calls back into consume();
 * consume() then reaches consumeAssetNow(), either inline or as a task on a worker pool when more
 * than one concurrent consumer is set. consumeAssetNow() supplies a ConsumerOutput whose copyFrom
 * writes files, expands archives, writes metadata sidecars and fetches related files, applying
 * directory, rename, layout and filename-collision rules. Counters, listener callbacks, the
 * termination flag and the related-path list are shared by every worker and guarded by
 * synchronized methods. A thread-local nesting level makes only the outermost process() call begin
 * and end the progress handler and wait for the pool.
 */
package arc.export.matching;

import arc.archive.ArchiveExtractor;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveRegistry;
import arc.clock.SystemClock;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;
import arc.export.object.AssetSymlink;
import arc.export.object.ObjectRef;
import arc.function.Function;
import arc.function.GlobalFunctionRegistry;
import arc.function.XElementContext;
import arc.function.parser.FunctionCompiler;
import arc.mime.MimeType;
import arc.pc.Processor;
import arc.pc.ProcessorSet;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.ProgressMonitoredOutputStream;
import arc.streams.StreamCopy;
import arc.streams.StreamUtil;
import arc.utils.ExceptionReporter;
import arc.utils.FileUtil;
import arc.utils.ListUtil;
import arc.utils.Path;
import arc.utils.ProgressMonitor;
import arc.utils.StringUtil;
import arc.utils.Task;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one export run rooted at rootAsset; after waitUntilAllConsumed() has
 * terminated the worker pool, the instance should not be used for another concurrent run.
 */
public class ObjectRefCompiler {

	/**
	 * Built as a Throwable rather than an Exception, so handlers that only catch Exception let it
	 * pass.
	 */
	public static class ExTimeout extends Throwable {

		private static final long serialVersionUID = 1L;

		public ExTimeout(Construct c, ObjectRef ar, boolean multiFile) {

			super(message(c, ar, multiFile));

		}

		private static String message(Construct c, ObjectRef ar, boolean multiFile) {

			// For example, a collection with multiFile true yields "Timeout while construct X
			// waits for collection/namespaces and all assets/namespaces contained therein to stop
			// being modified: " followed by the path.
			String msg = "Timeout while construct " + c.displayName() + " waits for";
			if (ar.isCollection()) {

				msg += " collection/namespaces";
				if (multiFile) {

					msg += " and all assets/namespaces contained therein";

				}

			} else {

				msg += " asset";

			}
			msg += " to stop being modified: " + ar.path();

			return msg;

		}

	}

	/**
	 * Thrown by every termination check in this class once terminate() has been called; being a
	 * Throwable, it slips past catch(Exception) blocks and ends the current copy or retry wait.
	 */
	public static class ExTerminated extends Throwable {

		private static final long serialVersionUID = 1L;

		public ExTerminated() {

			super("Asset compilation terminated");

		}

	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; a transient failure is retried until this much time has
	 * passed since the first attempt for that object.
	 */
	public static final long MAX_RETRY_TIME = 24 * 60 * 60 * 1000l;
	// 24 hours = 24 * 60 minutes = 24 * 60 * 60 seconds = 24 * 60 * 60 *
	// 1000 milliseconds
	public static final long RETRY_INTERVAL = 10l * 1000l;
	// retry after 10 seconds = 10 * 1000 milliseconds

	public static final int DEFAULT_NB_CONCURRENT = 1;

	/**
	 * Unit of work the worker pool runs; its only implementation here runs consumeAssetNow for one
	 * object.
	 */
	private interface ConsumeTask {

		public void execute() throws Throwable;

	}

	/**
	 * Joins an asset's namespace to a related file's name when building the related path.
	 */
	public static final String NAMESPACE_SEPARATOR = "/";

	/**
	 * Callbacks for progress events; some are fired from synchronized notifiers and others not,
	 * and with a worker pool they may arrive on worker threads, so implementations must handle
	 * concurrent calls.
	 */
	public static interface Listener {

		public void analyzing(Construct c, ObjectRef a, long size);

		public void waiting(Construct c, ObjectRef a, long size);

		public void consuming(Construct c, ObjectRef a, long size);

		public void skipped(Construct c, ObjectRef a, long size);
		
		public void missingMetaProfile(Construct c, ObjectRef a, long size);

		public void transmitting(long dxSize);

		public void ignored(Construct c, ObjectRef a);

		public void consumed(Construct c, ObjectRef a, long size);

		public void retryWait(Construct c, ObjectRef a, Throwable t);

		public void retry(Construct c, ObjectRef a);

	}

	private ObjectRef _rootAsset;
	private long _totalProcessed;
	private long _totalConsumed;
	private long _totalFailed;
	/**
	 * Profile stack searched from top to bottom for profiles and constructs; the bottom entry is
	 * the profile given to the constructor.
	 */
	private Stack<Profile> _profiles;
	/**
	 * Cached top of _profiles; every push and pop must keep the two in step because process()
	 * reads only this field.
	 */
	private Profile _profile;
	private boolean _terminated;
	private List<Listener> _listeners;
	private boolean _ignoreUnreadable;
	private long _maxRetryTime;
	private boolean _popProfilePending;

	/**
	 * Uses Profile.DEFAULT as the base profile.
	 */
	public ObjectRefCompiler(ObjectRef rootAsset, int maxNbConcurrent) {

		this(rootAsset, Profile.DEFAULT, maxNbConcurrent);
		_terminated = false;
		_popProfilePending = false;

	}

	public ObjectRefCompiler(ObjectRef rootAsset, Profile p, int maxNbConcurrent) {

		_profiles = new Stack<Profile>();
		_profile = null;
		// The stack starts with exactly one entry, the duplicate of p, so lookups never reach p
		// itself.
		Profile pp = p.duplicate();
		pushProfile(pp);
		_rootAsset = rootAsset;
		_totalProcessed = 0;
		_totalConsumed = 0;
		_totalFailed = 0;
		_terminated = false;
		_listeners = null;
		_ignoreUnreadable = true;
		_maxRetryTime = MAX_RETRY_TIME;
		_popProfilePending = false;
		_maxNbConcurrent = maxNbConcurrent;
		// A value of 1 or less leaves _processors null, and every object is then consumed on the
		// calling thread inside downloadNoArchive.
		if (_maxNbConcurrent > 1) {

			_processors = new ProcessorSet<ConsumeTask>("FCP", _maxNbConcurrent, new Processor<ConsumeTask>() {

				@Override
				public void process(ConsumeTask ct) throws Throwable {

					ct.execute();

				}

			});

		}
		// Records related paths already requested so that several assets naming the same related
		// file fetch it only once.
		_relatedAssetPaths = new ArrayList<String>();

		// Default folder permission is 770=rwxrwx---
		_assetExportDirectoryPosixMode = Integer.parseInt("770", 8);
	}

	// in octal format - default: 770 = drwxrwx--- :

	private int _assetExportDirectoryPosixMode;

	/**
	 * m is the raw mode-bit value, not its octal text; the default 0770 is parseInt("770", 8) =
	 * 504, giving owner and group full access and others none.
	 */
	public void setAssetExportDirectoryPosixMode(int m) {

		_assetExportDirectoryPosixMode = m;
	}

	private int _maxNbConcurrent = DEFAULT_NB_CONCURRENT;
	private ProcessorSet<ConsumeTask> _processors;
	private TaskProgressHandler _ph;
	/**
	 * Per-thread nesting depth of process() calls; null means no call is active on this thread.
	 */
	private static ThreadLocal<Integer> PROCESSING_LEVEL = new ThreadLocal<Integer>();
	private List<String> _relatedAssetPaths;

	/**
	 * Check and insert run under one lock, so when two workers race on the same path exactly one
	 * sees false and fetches it; the first call for a path records it and returns false, later
	 * calls return true.
	 */
	private synchronized boolean isRelatedDownloaded(String path) {

		if (_relatedAssetPaths.contains(path)) {

			return true;

		}
		_relatedAssetPaths.add(path);
		return false;

	}

	public ObjectRef rootAsset() {

		return _rootAsset;

	}

	public TaskProgressHandler progressHandler() {

		return _ph;

	}

	public void setProgressHandler(TaskProgressHandler ph) {

		_ph = ph;

	}
	
	/**
	 * The Vector is created on first use, so notifiers must treat a null list as "no listeners".
	 */
	public void addListener(Listener l) {

		if (_listeners == null) {

			_listeners = new Vector<ObjectRefCompiler.Listener>();

		}
		_listeners.add(l);

	}

	/**
	 * Not synchronized, unlike the skip and consumption notifiers, so listeners can be called
	 * concurrently from several workers.
	 */
	private void notifyOfConsuming(Construct c, ObjectRef ar, long nbBytes) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.consuming(c, ar, nbBytes);

		}

	}

	/**
	 * Synchronized on the compiler, so skip, missing-profile and consumption events are never
	 * delivered at the same time as each other.
	 */
	private synchronized void notifyOfSkipped(Construct c, ObjectRef ar, long nbBytes) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.skipped(c, ar, nbBytes);

		}

	}

	private synchronized void notifyOfMissingMetaProfile(Construct c, ObjectRef ar, long nbBytes) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.missingMetaProfile(c, ar, nbBytes);

		}

	}

	private void notifyOfTransmission(long nbBytes) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.transmitting(nbBytes);

		}

	}

	private void notifyOfIgnore(Construct c, ObjectRef o) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.ignored(c, o);

		}

	}

	private synchronized void incNbConsumed() {

		_totalConsumed++;

	}

	private synchronized void notifyOfConsumption(Construct c, ObjectRef ar, long nbBytes) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.consumed(c, ar, nbBytes);

		}

	}

	private void notifyOfRetryWait(Construct c, ObjectRef ar, Throwable t) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.retryWait(c, ar, t);

		}

	}

	private void notifyOfRetry(Construct c, ObjectRef ar) {

		if (_listeners == null) {

			return;

		}
		for (int i = 0; i < _listeners.size(); i++) {

			Listener ll = _listeners.get(i);
			ll.retry(c, ar);

		}

	}

	public boolean ignoreUnreadable() {

		return _ignoreUnreadable;

	}

	public void setIgnoreUnreadable(boolean ignore) {

		_ignoreUnreadable = ignore;

	}

	public long totalProcessed() {

		return _totalProcessed;

	}

	public long totalConsumed() {

		return _totalConsumed;

	}

	public long totalFailures() {

		return _totalFailed;

	}

	private synchronized void setToTerminatedState() {

		_terminated = true;

	}

	/**
	 * Sets the flag first, so copies in progress throw ExTerminated at their next progress update,
	 * then stops the worker pool if there is one.
	 */
	public void terminate() {

		setToTerminatedState();
		if (_processors != null) {

			_processors.terminate();

		}

	}

	public synchronized boolean terminated() {

		return _terminated;

	}

	/**
	 * Searches from the top of the stack down and pushes the first match, so a nested profile
	 * shadows a same-named one lower down; popProfile() undoes the push.
	 */
	public void switchToProfile(String name) throws Throwable {

		Profile pp = findProfile(name, _profiles.size() - 1);
		if (pp == null) {

			throw new Exception("Profile not found: " + name);

		}
		pushProfile(pp);

	}

	/**
	 * Recursive from offset down to 0; it returns null only after the bottom profile also lacks
	 * the name.
	 */
	private Profile findProfile(String name, int offset) {

		Profile pp = _profiles.get(offset);
		Profile p = pp.profile(name);
		if (p != null) {

			return p;

		}
		if (offset == 0) {

			return null;

		}
		return findProfile(name, offset - 1);

	}

	private void pushProfile(Profile p) {

		_profiles.push(p);
		_profile = p;

	}

	public boolean popProfilePending() {

		return _popProfilePending;

	}

	/**
	 * Precondition: a profile pushed by switchToProfile must be on top, because popping the
	 * constructor's base profile empties the stack and peek() then throws EmptyStackException.
	 */
	public void popProfile() {

		_profiles.pop();
		_profile = _profiles.peek();

	}

	/**
	 * Same top-down lookup as for profiles, so constructs of a switched-to profile shadow those
	 * below it.
	 */
	public Construct construct(String name) throws Throwable {

		Construct c = findConstruct(name, _profiles.size() - 1);
		if (c == null) {

			throw new Exception("Construct not found: " + name);

		}
		return c;

	}

	private Construct findConstruct(String name, int offset) {

		Profile pp = _profiles.get(offset);
		Construct c = pp.construct(name);
		if (c != null) {

			return c;

		}
		if (offset == 0) {

			return null;

		}
		return findConstruct(name, offset - 1);

	}

	/**
	 * Processes only the root asset and aborts on both local and remote errors.
	 */
	public void process(Consumer consumer) throws Throwable {

		process(new SingleAssetRefIterator(_rootAsset), consumer, true, true);

	}

	public boolean process(Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		return process(new SingleAssetRefIterator(_rootAsset), consumer, abortOnLocalError, abortOnRemoteError);

	}
	
	public boolean process(ObjectRefIterator oit, Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError)
			throws Throwable {

		return process(oit, consumer, abortOnLocalError, abortOnRemoteError, false);

	}

	/**
	 * Returns false when a construct's process() returns false, which stops the loop at that
	 * object; popProfile true pops the profile stack once, after the first object.
	 */
	public boolean process(ObjectRefIterator oit, Consumer consumer, boolean abortOnLocalError, boolean abortOnRemoteError, boolean popProfile)
			throws Throwable {

		boolean result = true;
		beginProcessing();
		try {

			while (oit.hasNext()) {

				// Counts every object drawn from the iterator, matched or not.
				_totalProcessed++;
				Task.completed(1);
				// The construct is chosen before next() is called, so findConstruct can inspect
				// the pending object; every branch that does not hand oit to a construct must call
				// next() itself or the loop would never advance.
				Construct c = _profile.findConstruct(this, oit);
				if (c == null) {

					// No construct matched - notify of ignore
					ObjectRef o = oit.next();
					// notifyOfIgnore receives a null construct here because no construct matched.
					if (o != null) {
						notifyOfIgnore(c, o);
					}

				} else {
					
					boolean doConsume = true;
					
					// A non-default transform metadata profile is checked with the consumer once
					// per construct, and the answer is cached on mda so later objects skip the
					// check.
					MetadataDownloadAttributes mda = c.metadataDownloadAttributes();
					if(mda!=null) {
						String profile = mda.transformMetaProfile();
						if(!StringUtil.equals(profile, "arcitecta")) {
							if(!mda.profileChecked()) {
								mda.setProfileExists(consumer.transformMetaProfileExists(profile));
								mda.setProfileChecked(true);
							}
							// A missing profile skips the object and reports it, without failing
							// the run.
							if(!mda.profileExists()) {
								ObjectRef o = oit.next();	
								notifyOfMissingMetaProfile(c, o, o.csize());
								doConsume = false;
							}
						}					
					}
					
					if(doConsume) {
					
						// If construct ignored - notify of skipped
						if (!c.consume()) {
	
							ObjectRef o = oit.next();					
							notifyOfSkipped(c, o, o.csize());
	
						} else {
	
							// The construct draws its objects from oit and calls back into
							// consume().
							if (!c.process(this, oit, consumer, abortOnLocalError, abortOnRemoteError)) {
								
								result = false;
								break;
	
							}
	
						}
					}

				}
				if (popProfile) {
					popProfile();
					popProfile = false;
				}

			}
			// Both paths go through endProcessing, which waits for pooled work at the outermost
			// level and rethrows t, so result is returned only when no exception occurred.
			endProcessing(null);

		} catch (Throwable t) {

			endProcessing(t);

		}
		return result;

	}

	/**
	 * A nested call on the same thread only raises the level; the outermost call sets it to 1 and
	 * begins the progress handler.
	 */
	private void beginProcessing() throws Throwable {

		Integer rp = PROCESSING_LEVEL.get();
		if (rp != null) {

			PROCESSING_LEVEL.set(rp + 1);
			return;

		}
		PROCESSING_LEVEL.set(1);
		try {

			if (_ph != null) {

				_ph.begin();

			}

		} catch (Throwable t) {

			// A failing begin() is passed to endProcessing, which clears the level and rethrows
			// it.
			endProcessing(t);

		}

	}

	private void endProcessing(Throwable t) throws Throwable {

		Integer rp = PROCESSING_LEVEL.get();
		if (rp == null) {

			return;

		}
		// An inner level only decrements and rethrows; the pool wait and handler end are left to
		// the outermost call.
		if (rp > 1) {

			PROCESSING_LEVEL.set(rp - 1);
			if (t != null) {

				throw t;

			}
			return;

		}
		// Waiting for the pool here means the outermost process() does not return until every
		// submitted task has finished.
		try {

			if (_processors != null) {

				_processors.waitToComplete();

			}
			if (_ph != null) {

				_ph.end();

			}

		} catch (Throwable tt) {

			// An error from waiting or from end() is thrown only when no earlier error t exists;
			// otherwise t wins.
			if (t == null) {

				throw tt;

			}

		} finally {

			// Removing the thread-local ensures the next process() on this thread starts at level
			// 1 again.
			PROCESSING_LEVEL.remove();

		}
		if (t != null) {

			throw t;

		}

	}

	/**
	 * Only non-archive constructs are handled; for an archive construct the call returns without
	 * doing anything.
	 */
	public void consume(Construct c, ObjectRef a, Consumer consumer, Attributes attrs, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		if (terminated()) {

			throw new ExTerminated();

		}
		if (!c.archive()) {

			downloadNoArchiveAndRetry(c, a, attrs, consumer, _ph, abortOnLocalError, abortOnRemoteError);

		}

	}

	/**
	 * Rethrows the original failure once more than _maxRetryTime has passed since startTime;
	 * otherwise waits RETRY_INTERVAL and returns so the caller tries again.
	 */
	private void waitToRetryAfterTransientFailure(Construct c, ObjectRef a, Throwable t, long startTime)
			throws Throwable {

		if (terminated()) {

			throw new ExTerminated();

		}
		if ((SystemClock.currentTimeMillis() - startTime) > _maxRetryTime) {

			throw t;

		}
		notifyOfRetryWait(c, a, t);
		// Sleeping in one-second steps lets terminate() interrupt the wait within a second; with
		// RETRY_INTERVAL = 10,000 ms the loop runs ten times.
		for (long time = 0; time < RETRY_INTERVAL; time += 1000) {

			if (terminated()) {

				throw new ExTerminated();

			}
			Thread.sleep(1000);

		}
		notifyOfRetry(c, a);

	}

	/**
	 * Captures every argument so the worker thread runs exactly the call that downloadNoArchive
	 * would have made inline.
	 */
	private static class ConsumeAssetTask implements ConsumeTask {

		private ObjectRefCompiler _ac;
		private Construct _c;
		private ObjectRef _asset;
		private Consumer _consumer;
		private TaskProgressHandler _ph;
		private Attributes _attrs;
		private boolean _abortOnLocalError;
		private boolean _abortOnRemoteError;

		public ConsumeAssetTask(ObjectRefCompiler ac, Construct c, Attributes attrs, ObjectRef a, Consumer consumer,
				TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError) {

			_ac = ac;
			_c = c;
			_asset = a;
			_consumer = consumer;
			_ph = ph;
			_attrs = attrs;
			_abortOnLocalError = abortOnLocalError;
			_abortOnRemoteError = abortOnRemoteError;

		}

		@Override
		public void execute() throws Throwable {

			_ac.consumeAssetNow(_c, _attrs, _asset, _consumer, _ph, _abortOnLocalError, _abortOnRemoteError);

		}

	}

	/**
	 * Objects are downloaded one after another; the loop stops at the first object whose download
	 * returns false.
	 */
	public void consume(Construct c, List<ObjectRef> as, Consumer consumer, Attributes attrs, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		if (terminated()) {

			throw new ExTerminated();

		}
		if (!c.archive()) {

			for (int i = 0; i < as.size(); i++) {

				ObjectRef a = as.get(i);
				if (!downloadNoArchiveAndRetry(c, a, attrs, consumer, _ph, abortOnLocalError, abortOnRemoteError)) {

					return;

				}

			}

		}

	}

	/**
	 * Wraps a destination stream so each write reports bytes to the handler's task 0 and to
	 * listeners and checks for termination; ph may be null, as for related files.
	 */
	private ProgressMonitoredOutputStream progressOutputStream(OutputStream os, TaskProgressHandler ph) {

		ProgressMonitoredOutputStream pos = new ProgressMonitoredOutputStream(new ProgressMonitor() {

			public void begin(int task, long itemTotal) {

				// Ignored
			}

			public void beginMultiPart(int task, long total) {

				// Ignored
			}

			public void update(long itemProgress) throws Throwable {

				// Throwing here aborts the write, so a terminated run stops mid-file.
				if (terminated()) {

					throw new ExTerminated();

				}
				if (ph != null) {

					ph.completed(0, itemProgress);

				}
				notifyOfTransmission(itemProgress);

			}

			public void endMultiPart(int task) {

				// Ignored
			}

			public boolean abort() {

				return false;
			}

			public void end(int task) {

				// Ignored
			}

		}, os, -1, false);
		return pos;

	}

	/**
	 * Same monitoring for reads from an archive stream, without a progress handler.
	 */
	private ProgressMonitoredInputStream progressInputStream(LongInputStream is) {

		ProgressMonitoredInputStream pis = new ProgressMonitoredInputStream(new ProgressMonitor() {

			public void begin(int task, long itemTotal) {

				// Ignored
			}

			public void beginMultiPart(int task, long total) {

				// Ignored
			}

			public void update(long itemProgress) throws Throwable {

				if (terminated()) {

					throw new ExTerminated();

				}
				notifyOfTransmission(itemProgress);

			}

			public void endMultiPart(int task) {

				// Ignored
			}

			public boolean abort() {

				return false;
			}

			public void end(int task) {

				// Ignored
			}

		}, is, false);
		return pis;

	}

	/**
	 * Retries only TransientFailure and TransientIOFailure; any other Throwable propagates at
	 * once, and retries stop when waitToRetryAfterTransientFailure rethrows after the time limit
	 * or throws ExTerminated.
	 */
	private boolean downloadNoArchiveAndRetry(Construct c, ObjectRef a, Attributes attributes, Consumer consumer,
			TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		// Start time is taken once, so the 24-hour limit covers all attempts for this object, not
		// each attempt.
		long time = SystemClock.currentTimeMillis();
		boolean consume = true;
		while (consume) {

			try {

				return downloadNoArchive(c, a, attributes, consumer, ph, abortOnLocalError, abortOnRemoteError);

			} catch (TransientFailure tf) {

				waitToRetryAfterTransientFailure(c, a, tf, time);

			} catch (TransientIOFailure tiof) {

				waitToRetryAfterTransientFailure(c, a, tiof, time);

			}

		}
		return false;

	}

	/**
	 * Works on a duplicate so the length set for one object does not leak into the attributes
	 * shared by the next object or by tasks still queued.
	 */
	private Attributes initialize(Attributes attributes, ObjectRef ar) {

		attributes = attributes.duplicate();
		attributes.setLength(ar.csize());
		return attributes;

	}

	private boolean downloadNoArchive(Construct c, ObjectRef a, Attributes attributes, Consumer consumer,
			TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		if (terminated()) {

			throw new ExTerminated();

		}
		long csize = a.csize();
		// Objects the construct's include rule rejects are reported as skipped with their content
		// size.
		if (c.include(this, a)) {

			attributes = initialize(attributes, a);
			// With a pool the call returns before the object is written; errors from the task then
			// surface through the pool rather than here.
			if (_processors == null) {

				consumeAssetNow(c, attributes, a, consumer, ph, abortOnLocalError, abortOnRemoteError);

			} else {

				_processors.submit(new ConsumeAssetTask(this, c, attributes, a, consumer, ph, abortOnLocalError, abortOnRemoteError));

			}

		} else {

			notifyOfSkipped(c, a, csize);

		}
		return true;
	}

	/**
	 * For each "path" related entry, derives a sibling path from the asset name and asks the
	 * consumer to stream it into dstRelated; each related path is fetched at most once per
	 * compiler.
	 */
	private void downloadRelated(Construct c, File dstRelated, ObjectRef a, Consumer consumer,
			boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		RelatedAttributes ra = c.relatedAttributes();
		if (ra != null) {
			if (ListUtil.isNotEmpty(ra.related())) {

				for (RelatedFilterEntry fe : ra.related()) {

					if (StringUtil.equals(fe.type(), "path")) {

						// The entry derives the related file's name from the asset's name, and it
						// is resolved against the asset's namespace.
						String parsedPath = fe.parseAssetName(a.name());
						String rpath = a.namespace() + NAMESPACE_SEPARATOR + parsedPath;
						// Compressing with "." and ".." as markers removes those segments before
						// the path is used for de-duplication and lookup.
						rpath = Path.compress(rpath, NAMESPACE_SEPARATOR, ".", "..");
						if (!isRelatedDownloaded(rpath.toString())) {
							// this code creates an ObjectRef for the related
							// file
							// and then downloads it:
							final ObjectRef or = new ObjectRef();
							// A bare ObjectRef is built from the path alone; name, path and
							// namespace are all that the consumer is given.
							or.setName(Path.name(rpath, NAMESPACE_SEPARATOR));
							or.setPath(rpath.toString());
							or.setNamespace(Path.parent(rpath, NAMESPACE_SEPARATOR));
							Attributes attrs = new Attributes();
							// Tells the consumer to check that the related object exists, matching
							// its name with or without case as the filter entry says.
							attrs.setCheckIfExists(true);
							attrs.setIgnoreCase(fe.ignoreCase());
							try {
								consumer.consume(c, or, attrs, new ConsumerOutput() {

									public ObjectRef sourceRoot() throws Throwable {

										return or;

									}

									public List<ObjectRef> sourceObjects() throws Throwable {

										return ListUtil.list(or);

									}

									public boolean copyFrom(LongInputStream is, File dstIgnored, XmlDoc.Element meta)
											throws Throwable {
										try {
											// Related files go into dstRelated or into the
											// configured subfolder of it, which is created with
											// the export directory mode if absent.
											File dst = c.relatedAttributes().folder() == null ? dstRelated
													: new File(dstRelated, c.relatedAttributes().folder());
											if (!dst.exists()) {
												FileUtil.makeDirectoryAndParentsAndModeBits(dst, _assetExportDirectoryPosixMode);
											}

											File relatedDir = dst;
											dst = new File(dst, or.name());
											// Rejects any related name that resolves outside the
											// related folder, for example one containing "..".
											if (!isWithinDirectory(relatedDir, dst)) {
												throw new Exception("Related file is outside of the destination folder: " + or.name());
											}
											// Null means the collision rule says to keep the
											// existing file.
											dst = checkCollisions(c.filenameCollisions(), dst, null);
											if (dst != null) {
												FileOutputStream fos = new FileOutputStream(dst);
												try {
													StreamCopy.copy(is, progressOutputStream(fos, null));
												} finally {
													fos.close();
												}
												FileUtil.setReadWriteForAll(dst, false);
											} else {
												// The incoming bytes are read and discarded so the
												// stream is fully consumed even though nothing is
												// written.
												StreamUtil.skipFully(is, is.remaining());
											}
										} catch (Throwable t) {

											// Errors inside the copy are reported and return false
											// regardless of the abort flags; only failures of
											// consumer.consume itself honour those flags.
											String msg = "Error processing file: " + (StringUtil.isEmptyOrNull(a.name()) ? "<no-name>" : a.name()) + " [construct: " + c.displayName() + "]";
											ExceptionReporter.unhandledException(msg, t);
											return false;

										} finally {

											is.close();

										}
										return true;
									}

									@Override
									public boolean copyFrom(LongInputStream is, File dst, XmlDoc.Element meta,
											boolean exportEmptyNamespaces) throws Throwable {

										return copyFrom(is, dst, meta);

									}

									// Creates a link named after the related object inside dst,
									// unless the collision rule keeps an existing file.
									public boolean symlinkFrom(File dst, final AssetSymlink symlink) throws Throwable {

										dst = checkCollisions(c.filenameCollisions(), new File(dst, or.name()), null);
										if (dst == null) {
											return false;
										}
										Files.createSymbolicLink(dst.toPath(), Paths.get(symlink.target()));
										return true;

									}

								});
							}catch(Throwable ex) {
								
								// Either flag being set is enough to rethrow.
								if (abortOnLocalError | abortOnRemoteError) {
									// when aborting on errors, surface the exception:
									throw ex;
								} else {
									// otherwise report the exception and carry on.
									String msg = "Error processing file: " + (StringUtil.isEmptyOrNull(a.name()) ? "<no-name>" : a.name()) + " [construct: " + c.displayName() + "]";
									ExceptionReporter.unhandledException(msg, ex);
								}
							}
						}

					}

				}

			}

		}

	}

	/**
	 * Runs on the calling thread or a worker; returns whether the consumer reported the object as
	 * written, and reports a skip when it did not.
	 */
	@SuppressWarnings("resource")
	private boolean consumeAssetNow(final Construct c, Attributes attributes, final ObjectRef a,
			final Consumer consumer, TaskProgressHandler ph, boolean abortOnLocalError, boolean abortOnRemoteError) throws Throwable {

		final long csize = a.csize();
		final ObjectRef root = _rootAsset;
		// The consumer decides what to fetch and calls back into copyFrom or symlinkFrom with the
		// content stream and the base destination folder.
		boolean consumed = consumer.consume(c, a, attributes, new ConsumerOutput() {

			public ObjectRef sourceRoot() throws Throwable {

				return root;

			}

			public List<ObjectRef> sourceObjects() throws Throwable {

				return ListUtil.list(a);

			}

			@Override
			public boolean copyFrom(LongInputStream is, File dst, XmlDoc.Element meta) throws Throwable {

				boolean consumed = false;

				// Kept to tell whether later rules moved dst, which decides whether archive
				// collision handling applies.
				String oDstPath = dst.getAbsolutePath();

				if (a.isAsset()) {

					notifyOfConsuming(c, a, csize);

				}

				try {

					// See if there are directory path rules in the
					// construct
					// If there are, append the new directory path

					DirectoryPathRules dpr = c.directoryPathRules();
					// Directory path rules add subfolders built from literals, metadata or
					// functions, created on demand.
					if (dpr != null) {

						String dirPath = directoryPath(a, dpr);// get the directory path to be appended
						// depending on configured naming convention.

						if (StringUtil.hasValue(dirPath)) {

							dst = new File(dst, dirPath);
							if (!dst.exists()) {
								FileUtil.makeDirectoryAndParentsAndModeBits(dst, _assetExportDirectoryPosixMode);
							}
						}

					}

					// This is the code to traverse the collection hierarchy:
					FolderLayoutAttributes fla = c.folderLayoutAttributes();
					// Collection layout recreates the namespace hierarchy below the export root
					// namespace; a null root namespace is treated as "/".
					if (FolderLayoutAttributes.isCollectionLayout(fla)) {
						if (StringUtil.hasValue(a.path())) {

							String exportRootNs = null;
							int includeParents = fla.nbParents();
							if (root != null) {
								exportRootNs = root.namespace();
								if (exportRootNs == null) {
									// dealing with root namespace:
									exportRootNs = "/";
								}
							}
							// Only the part of the path below the export root namespace is recreated
							// on disk, plus the requested number of parents.
							
							boolean isCollectionExport = a.isCollection();
							// A collection maps to its own path and an asset to its parent
							// namespace, so the asset file lands inside the folder of its
							// namespace.
							String directoryPath = isCollectionExport ? a.path() : Path.parent(a.path(), "/");
							dst = createParentDirectoryFile(dst, directoryPath, exportRootNs, includeParents);

							if (!dst.exists()) {
								FileUtil.makeDirectoryAndParentsAndModeBits(dst, _assetExportDirectoryPosixMode);
								// Creating a collection's folder counts as consuming it, so an
								// existing folder leaves consumed false and the collection is
								// reported as skipped.
								consumed = true;
							}
						}
					}

					if (!a.isCollection()) {

						String fname;
						MimeType type = a.contentType();
						// Archives are expanded only when the content type is a registered archive
						// type and the construct asks for expansion; otherwise they are written as
						// plain files.
						if (type != null && ArchiveRegistry.isAnArchive(type) && c.expand()) {

							if (c.includeAssetName() && StringUtil.hasValue(a.name())) {

								dst = new File(dst, a.name());

							}
							boolean includeTopDirectory = true;
							RenameRules rr = c.renameRules();// check for the renaming rules
							if (rr != null) {

								String newPath = renameDestination(a, rr);// rename the file using the configured
								// naming conventions.
								if (StringUtil.hasValue(newPath)) {

									dst = new File(dst, newPath);
									// A renamed target folder takes the place of the archive's own
									// top directory.
									includeTopDirectory = false;
								}

							}

							// Archives are always extracted into a directory, so an existing file
							// at the target is an error.
							if (dst.exists() && dst.isFile()) {
								throw new Exception("Destination is a file. Can't extract archive into a file!");
							}
							if (is != null) {
								int collision = c.filenameCollisions();
								// Collision value 2 means overwrite: the target folder's contents
								// are deleted and extraction overwrites files; other values go
								// through checkCollisions.
								boolean overwrite = (collision == 2);

								// The collision rule applies only when dst differs from the folder
								// the consumer passed in, so the consumer's own base folder is
								// never emptied or renamed.
								if (!StringUtil.equals(oDstPath, dst.getAbsolutePath())) {

									if (overwrite) {

										FileUtil.deleteAllContents(dst);

									} else {

										dst = checkCollisions(collision, dst, null);

									}

								}
								if (dst != null) {

									// Reads through a monitored stream so termination can stop
									// extraction and bytes are reported to listeners.
									ProgressMonitoredInputStream pis = progressInputStream(is);
									// We need to prevent the closing of pis so that it
									// can be used again for reading the remaining stream:
									ArchiveInput ai = ArchiveRegistry.createInput(new NonCloseInputStream(pis), type);
									try {

										ArchiveExtractor.extract(ai, dst, includeTopDirectory, overwrite, false, null, true);
										consumed = true;

									} finally {

										ai.close();

									}
									// Consume the remaining bytes of the archive stream:
									ArchiveInput.discardToEndOfStream(pis);

								} else {

									// When the collision rule keeps the existing target, the
									// archive bytes are drained unread.
									StreamUtil.skipFully(is, is.remaining());

								}

							}
							// The sidecar file below is named after the asset even when the
							// archive was expanded.
							fname = a.name();

						} else {
							fname = a.name();// Default to the asset name
							RenameRules rr = c.renameRules();
							// Extension comes from the asset name, else from its content type; for
							// example "scan.dcm" gives "dcm".
							String ext = getDefaultExtension(fname, a);
							if (rr != null) {
								String newPath = renameDestination(a, rr);
								if (StringUtil.hasValue(newPath)) {
									// With separator "_" and components "p01" and "s02", rename
									// yields "p01_s02"; without a rule extension it becomes
									// "p01_s02.dcm".
									if (StringUtil.hasValue(rr.extension())) {
										ext = rr.extension();
									}
									if (StringUtil.hasValue(ext)) {
										newPath = newPath + "." + ext;
									}

									fname = newPath;

								} else {

									ext = rr.extension();
									// Without a rename result, only the extension is swapped:
									// "scan.dcm" with rule extension "tif" becomes "scan.tif"; a
									// name with no dot simply gets ".tif" appended.
									if (StringUtil.hasValue(ext) && !fname.endsWith(ext)) {
										// swap the extension:
										int idx = fname.lastIndexOf(".");
										fname = (idx >= 0 ? fname.substring(0, idx) : fname) + "." + ext;
									}

								}
							}

							if (is != null) {

								File destFile = new File(dst, fname);
								// dst must already be a directory here; the consumer or the layout
								// rules above are responsible for creating it.
								if (!FileUtil.isDirectory(dst)) {

									throw new Exception("Destination: " + dst.toString() + " is not a Directory. Error occurred while trying to export: " + fname);

								}

								// A null result leaves the existing file in place and drains the
								// stream instead.
								destFile = checkCollisions(c.filenameCollisions(), destFile, null);
								if (destFile != null) {

									FileUtil.makeParentDirectories(destFile);
									FileOutputStream fos = new FileOutputStream(destFile);
									try {

										// Copies csize bytes and reports progress to the handler's
										// task 0.
										StreamCopy.copy(is, progressOutputStream(fos, ph), csize);

									} finally {

										fos.close();

									}
									consumed = true;

									// Called with false, as for related files.
									FileUtil.setReadWriteForAll(destFile, false);
								} else {

									StreamUtil.skipFully(is, is.remaining());

								}
							}

						}

						// The sidecar is written after the content; on its own it can mark the
						// object consumed even when the content file was kept by the collision
						// rule.
						MetadataDownloadAttributes mda = c.metadataDownloadAttributes();
						if (mda != null && mda.downloadMeta()) {
							String metaSuffix = ".meta.xml";
							// Named "<fname>.meta.xml"; the suffix is passed so renaming keeps
							// ".meta.xml" at the end.
							File destFile = new File(dst, fname + metaSuffix);
							destFile = checkCollisions(c.filenameCollisions(), destFile, metaSuffix);
							if (destFile != null) {
								FileOutputStream os = new FileOutputStream(destFile);
								try {
									// Prefers the metadata the consumer supplied, falling back to
									// the object's own.
									String xml = (meta != null) ? meta.toString() : a.metadata().toString();
									os.write(xml.getBytes("UTF-8"));
									FileUtil.setReadWriteForAll(destFile, false);
									consumed = true;
								} finally {

									os.close();

								}
							}
						}

						// Related files are fetched only when something was written for this
						// asset, and into the same folder.
						if (consumed) {
							downloadRelated(c, dst, a, consumer, abortOnLocalError, abortOnRemoteError);
						}

					}
				} catch (Throwable t) {

					// When neither abort flag is set, the error is reported and the object counts
					// as not consumed; otherwise it is wrapped with the file and construct names
					// and rethrown.
					if (!abortOnLocalError && !abortOnRemoteError) {

						String msg = "Error processing file: " + (StringUtil.isEmptyOrNull(a.name()) ? "<no-name>" : a.name()) + " [construct: " + c.displayName() + "]";
						ExceptionReporter.unhandledException(msg, t);
						return false;

					}
					throw new Exception("Error processing file: " + (StringUtil.isEmptyOrNull(a.name()) ? "<no-name>" : a.name()) + " [construct: " + c.displayName() + "]", t);

				} finally {

					// The consumer's stream is closed on every path, including errors and skipped
					// content.
					if (is != null) {

						is.close();

					}

				}
				// Collections are never counted as consumed, only assets.
				if (a.isAsset() && consumed) {

					incNbConsumed();
					notifyOfConsumption(c, a, csize);

				}
				return consumed;

			}

			@Override
			public boolean copyFrom(LongInputStream is, File dst, XmlDoc.Element meta, boolean exportEmptyNamespaces)
					throws Throwable {

				return copyFrom(is, dst, meta);

			}

			// Places a symbolic link where the asset file would go, following the same collection
			// layout as copyFrom; directory path and rename rules are not applied.
			@Override
			public boolean symlinkFrom(File dst, AssetSymlink symlink) throws Throwable {

				File target = new File(symlink.target());

				// This is the code to traverse the collection hierarchy:
				FolderLayoutAttributes fla = c.folderLayoutAttributes();
				if (FolderLayoutAttributes.isCollectionLayout(fla)) {
					if (StringUtil.hasValue(a.path())) {

						String exportRootNs = null;
						int includeParents = fla.nbParents();
						if (root != null) {
							exportRootNs = root.namespace();
							if (exportRootNs == null) {
								// dealing with root namespace:
								exportRootNs = "/";
							}
						}
						// The link's parent folder is created unconditionally, since it may not
						// exist yet.
						dst = createParentDirectoryFile(dst, Path.parent(a.path(), "/"), exportRootNs, includeParents);
						FileUtil.makeDirectoryAndParentsAndModeBits(dst, _assetExportDirectoryPosixMode);
					}
				}

				dst = new File(dst, a.name());
				dst = checkCollisions(c.filenameCollisions(), dst, null);
				if (dst == null) {
					return false;
				}

				// The link points at the symlink's own target path, which is not checked to exist.
				Files.createSymbolicLink(dst.toPath(), target.toPath());

				notifyOfConsumption(c, a, csize);
				return true;
			}

		});
		// Covers objects the consumer declined and objects copyFrom or symlinkFrom left unwritten.
		if (!consumed) {

			notifyOfSkipped(c, a, csize);

		}
		if (ph != null) {

			// Counts one finished object on the handler's task 1, whether or not it was consumed.
			ph.completed(1, 0);

		}
		return consumed;

	}

	/**
	 * Compares normalized absolute paths; base "/out/rel" accepts "/out/rel/a.txt", rejects
	 * "/out/rel/../x" (normalized to "/out/x"), and also rejects base itself.
	 */
	private static boolean isWithinDirectory(File dir, File f) {
		java.nio.file.Path base = dir.toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = f.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Appends the part of assetPath below exportRootPath plus includeParents extra leading
	 * components; for example "/proj/a/b" under root "/proj" with includeParents 0 gives f/a/b,
	 * and with 1 gives f/proj/a/b.
	 */
	private File createParentDirectoryFile(File f, String assetPath, String exportRootPath, int includeParents) throws Exception {
		if (StringUtil.isEmptyOrNull(assetPath)) {
			return f;
		}

		// A prefix match on the strings is the only check that the asset sits below the root.
		if (!assetPath.startsWith(exportRootPath)) {
			throw new Exception("asset path is not descendant of export root path.");
		}

		StringTokenizer pathComponents = new StringTokenizer(assetPath, "/");
		StringTokenizer exportRootPathComponents = new StringTokenizer(exportRootPath, "/");

		// Components below the root: "/proj/a/b" has 3, "/proj" has 1, so 2 are kept in addition
		// to includeParents.
		int pathComponentsAfterRoot = pathComponents.countTokens() - exportRootPathComponents.countTokens();

		includeParents += pathComponentsAfterRoot;

		// When includeParents exceeds the path's depth, discard is zero or negative and the whole
		// path is kept.
		int discard = pathComponents.countTokens() - includeParents;
		for (int i = 0; i < discard; i++) {
			if (pathComponents.hasMoreTokens()) {
				pathComponents.nextToken();
			}
		}

		String trimmedPath = null;
		if (pathComponents.hasMoreElements()) {
			// Switching the delimiter set to "" returns the rest of the string, including its
			// leading "/", such as "/a/b".
			trimmedPath = pathComponents.nextToken("");
		}

		if (trimmedPath != null) {
			f = new File(f, trimmedPath);
		}

		return f;
	}

	private File insertParents(File f, String ns, int nb) {
		StringTokenizer st = new StringTokenizer(ns, "/");
		int nbt = st.countTokens();
		int skip = nbt - nb;
		while (skip > 0) {
			st.nextToken();
			skip--;
		}
		for (int i = 0; i < nb; i++) {
			if (st.hasMoreTokens()) {
				f = new File(f, st.nextToken());
			} else {
				break;
			}
		}
		return f;
	}

	private File removeParents(File f, String assetPath, String rootNamespace) {
		if (StringUtil.isEmptyOrNull(assetPath)) {
			return f;
		}

		String replacedPath = assetPath.replace(rootNamespace, "");

		f = new File(f, replacedPath);

		return f;
	}

	/**
	 * Generates a path as per the rules configured in the construct. Incoming
	 * components may be static strings, metadata elements or functions, which will
	 * be parsed and converted into a string representation, and this string will be
	 * added to the path. A file separator is prepended to each non-empty component.
	 * 
	 * @return -generated path.
	 */
	private String directoryPath(ObjectRef a, DirectoryPathRules dpr) throws Throwable {

		// Generates a path as per the rules configured in the
		// construct.

		List<NameComponent> ncs = dpr.values();
		// Each non-empty value gets a leading File.separator, so literal "proj" and metadata "s01"
		// give "/proj/s01" on Unix and empty values vanish.
		StringBuilder sb = new StringBuilder();

		if (ListUtil.isNotEmpty(ncs)) {

			XmlDoc.Element meta = a.metadata();

			for (NameComponent nc : ncs) {

				// By default, consider nc a string:
				String value = nc.value();
				// Type 1 reads metadata at the path held in value, empty when absent; type 3 runs
				// a function; any other type uses value as literal text.
				if (nc.type() == 1) {
					if (meta != null) {
						value = meta.stringValue(nc.value(), "");
					}
				} else if (nc.type() == 3) {

					// The function reads metadata through a thread-local context, which is cleared
					// in finally so a reused worker thread never sees a previous asset's metadata.
					Function f = FunctionCompiler.parse(nc.value(), GlobalFunctionRegistry.registry());
					XElementContext.CONTEXT.set(new XElementContext(meta));
					try {
						Object o = f.execute();
						value = o.toString();
					} finally {
						XElementContext.clear();
					}

				}

				if (StringUtil.hasValue(value)) {
					sb.append(File.separator + value);
				}
			}
		}

		return (sb.length() > 0 ? sb.toString() : "");
	}

	/**
	 * Joins component values with the rule's separator; unlike directoryPath, empty values are
	 * still joined, so "a", "" and "b" with "_" give "a__b".
	 */
	private String renameDestination(ObjectRef a, RenameRules rr) throws Throwable {

		// Renames a file as per the rules configured in the
		// construct.

		List<NameComponent> ncs = rr.values();
		StringBuilder sb = new StringBuilder();

		String separator = rr.separator();
		boolean addSep = separator.length() > 0;
		boolean first = true;

		if (ListUtil.isNotEmpty(ncs)) {

			XmlDoc.Element meta = a.metadata();

			for (NameComponent nc : ncs) {

				// By default, consider nc a string:
				String value = nc.value();
				// The special metadata name "name" means the asset's own name, not a metadata
				// element.
				if (nc.type() == 1) {
					if (StringUtil.equals("name", nc.value())) {
						value = a.name();
					} else if (meta != null) {
						value = meta.stringValue(nc.value(), "");
					}
				} else if (nc.type() == 3) {

					Function f = FunctionCompiler.parse(nc.value(), GlobalFunctionRegistry.registry());
					XElementContext.CONTEXT.set(new XElementContext(meta));
					try {
						Object o = f.execute();
						value = o.toString();
					} finally {
						XElementContext.clear();
					}

				}

				// The separator goes between values only, never before the first.
				if (first) {

					sb.append(value);

					first = false;

				} else {

					sb.append((addSep ? separator : "") + value);

				}

			}
		}

		return (sb.length() > 0 ? sb.toString() : "");
	}

	/**
	 * Collision value 0 keeps the existing file and returns null, 1 picks a numbered free name,
	 * and any other value deletes the existing entry and reuses its name.
	 */
	private File checkCollisions(int collision, File f, String suffix) throws Throwable {

		// NOFOLLOW_LINKS makes a dangling symbolic link count as existing.
		if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS) && collision == 0) {

			return null;

		}
		if (Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {

			if (collision == 1) {

				f = nextAvailableFilename(f, suffix);

			} else {

				// Deletes whatever is at that name, which may be a whole directory tree.
				FileUtil.deleteAll(f);

			}

		}
		return f;

	}

	/**
	 * Appends "_n" before the extension for the first free n starting at 1; "scan.dcm" becomes
	 * "scan_1.dcm", and with suffix ".meta.xml" the sidecar "scan.dcm.meta.xml" becomes
	 * "scan_1.dcm.meta.xml".
	 */
	private File nextAvailableFilename(File f, String suffix) {

		String name = f.getName();
		if (suffix != null) {

			if (name.endsWith(suffix)) {

				// Strip suffix - we'll add it on again later
				name = name.substring(0, name.length() - 9); // ".meta.xml".length()=9

			}

		}

		String extension = null;
		String prefix = null;
		String newName = null;

		File parent = f.getParentFile();
		// The last dot splits prefix and extension; a trailing dot as in "data." drops the
		// extension and gives "data_1".
		int idx = name.lastIndexOf('.');
		if (idx == -1) {

			prefix = name;

		} else {

			prefix = name.substring(0, idx);
			if (idx != (name.length() - 1)) {

				extension = name.substring(idx + 1);

			}

		}
		// Existence is checked without following links, matching checkCollisions.
		for (int i = 1; i < Integer.MAX_VALUE; i++) {

			newName = prefix + "_" + i;
			if (extension != null) {

				newName += ("." + extension);

			}
			if (suffix != null) {

				newName += suffix;

			}
			f = new File(parent, newName);
			if (!Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {

				break;

			}

		}
		return f;

	}

	// null if the name has no extension and the object has no content
	private String getDefaultExtension(String fname, ObjectRef a) {
		String ext = null;

		// Only the last dot counts, so "archive.tar.gz" gives "gz".
		int idx = fname.lastIndexOf(".");
		if (idx >= 0) {

			ext = fname.substring(idx + 1);

		} else if (a.hasContent()) {

			// Reached only for names with no dot, using the content type's default extension.
			ext = a.contentType().defaultExtension();
		}

		return ext;
	}

	/**
	 * Blocks until every queued task ends and then always terminates the pool, even if waiting
	 * fails; without a pool it returns at once.
	 */
	public void waitUntilAllConsumed() throws Throwable {

		if (_processors == null) {

			return; // Fetch single-threaded

		} else {

			try {

				_processors.waitToComplete();

			} finally {

				// Terminate processors
				_processors.terminate();

			}

		}

	}

}
