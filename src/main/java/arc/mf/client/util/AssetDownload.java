/*
 * Exports assets from a server through a pluggable consumer. `execute` picks the consumer: a
 * `NullConsumer` when testing, otherwise the nested export consumer, wrapped in a
 * `DisplayConsumer` when verbose. It hands that consumer to the `ObjectRefCompiler` and blocks
 * until every object is consumed. The export consumer fetches content or metadata with service
 * requests, writes it through the `ConsumerOutput`, and drives a named server task (begin,
 * periodic complete, end) to report progress. The outer class registers itself as the compiler's
 * listener and keeps atomic counters; `terminate` uses the consumer stored by `execute`, so
 * `execute` must run first.
 */
package arc.mf.client.util;

import arc.export.matching.Attributes;
import arc.export.matching.Construct;
import arc.export.matching.Consumer;
import arc.export.matching.ConsumerOutput;
import arc.export.matching.MetadataDownloadAttributes;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.matching.TaskProgressHandler;
import arc.export.matching.consumer.DisplayConsumer;
import arc.export.matching.consumer.NullConsumer;
import arc.export.object.ObjectRef;
import arc.mf.client.ClientTask;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.streams.LongInputStream;
import arc.utils.ListUtil;
import arc.utils.StringUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.File;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AssetDownload implements ClientTask<Long>, ObjectRefCompiler.Listener {

	/**
	 * Settings shared by the task and its consumer. Defaults abort on any error, create when not
	 * replacing, report in batches of 100 files and leave the total count at -1, meaning unknown.
	 */
	public static class Options {

		private boolean _replaceIfExists;
		private boolean _createIfNotReplace;
		private File _exportPath;
		private Map<String, String> _variables;
		private boolean _abortOnError;
		private boolean _abortOnLocalError;
		private String _comment;

		private String _taskName;
		private boolean _countTasks;
		private long _removeAfter;
		private int _taskBatchSize = 100;

		private boolean _decompress;
		private boolean _includeAssetName;

		/**
		 * -1 means no total; `begin` only sends an "nb" element when the count is not -1, and
		 * `execute` fills these totals from the iterator.
		 */
		private long _totalTaskCount = -1;
		private long _totalTaskBytes = 0;
		private boolean _reportBytes;

		public Options() {
			_abortOnError = true;
			_abortOnLocalError = true;
			_variables = null;
			_taskName = TASK_NAME;
			_countTasks = false;
			_removeAfter = 0;
			_replaceIfExists = false;
			_createIfNotReplace = true;
			_decompress = false;
			_reportBytes = false;
		}

		public void setTaskName(String taskName) {
			_taskName = taskName;
		}

		public String taskName() {
			return _taskName;
		}

		public void setRemoveAfter(long removeAfter) {
			_removeAfter = removeAfter;
		}

		public long removeAfter() {
			return _removeAfter;
		}

		public void setCountTasks(boolean countTasks) {
			_countTasks = countTasks;
		}

		public boolean countTasks() {
			return _countTasks;
		}

		public int taskBatchSize() {
			return _taskBatchSize;
		}

		public void setTaskBatchSize(int size) {
			_taskBatchSize = size;
		}

		public boolean abortOnError() {
			return _abortOnError;
		}

		public void setAbortOnError(boolean abort) {
			_abortOnError = abort;
		}

		public boolean abortOnLocalError() {
			return _abortOnLocalError;
		}

		public void setAbortOnLocalError(boolean abort) {
			_abortOnLocalError = abort;
		}

		public String comment() {
			return _comment;
		}

		public void setComment(String comment) {
			_comment = comment;
		}

		/**
		 * The map is created lazily, so `variableValue` returns null for every name until a value
		 * has been set.
		 */
		public void setVariableValue(String variable, String value) {
			if (_variables == null) {
				_variables = new HashMap<String, String>();
			}
			_variables.put(variable, value);
		}

		public void setVariables(Map<String, String> vars) {
			_variables = vars;
		}

		public String variableValue(String variable) {
			if (_variables == null) {
				return null;
			}
			return _variables.get(variable);
		}

		public void setExportPath(File exportPath) {
			_exportPath = exportPath;
		}

		public File exportPath() {
			return _exportPath;
		}

		public void setReplaceIfExists(boolean replace) {
			_replaceIfExists = replace;
		}

		public boolean replaceIfExists() {
			return _replaceIfExists;
		}

		public void setCreateIfNotReplace(boolean create) {
			_createIfNotReplace = create;
		}

		public boolean createIfNotReplace() {
			return _createIfNotReplace;
		}

		/**
		 * Every field is carried over. The variables map is copied into a new `HashMap`, so
		 * `setVariableValue` on the duplicate leaves this instance's map unchanged.
		 */
		public Options duplicate() {
			Options op = new Options();
			op.setAbortOnError(_abortOnError);
			op.setAbortOnLocalError(_abortOnLocalError);
			op.setComment(_comment);
			op.setReplaceIfExists(_replaceIfExists);
			op.setCreateIfNotReplace(_createIfNotReplace);
			op.setExportPath(_exportPath);
			op.setTaskName(_taskName);
			op.setCountTasks(_countTasks);
			op.setRemoveAfter(_removeAfter);
			op.setTaskBatchSize(_taskBatchSize);
			op.setDecompress(_decompress);
			op.setIncludeAssetName(_includeAssetName);
			op.setTotalTaskCount(_totalTaskCount);
			op.setTotalTaskBytes(_totalTaskBytes);
			op.setReportBytes(_reportBytes);
			if (_variables != null) {
				op.setVariables(new HashMap<String, String>(_variables));
			}
			return op;
		}

		public boolean decompress() {
			return _decompress;
		}

		public void setDecompress(boolean decompress) {
			_decompress = decompress;
		}

		public boolean includeAssetName() {
			return _includeAssetName;
		}

		public void setIncludeAssetName(boolean includeAssetName) {
			_includeAssetName = includeAssetName;
		}

		public void setTotalTaskCount(long total) {
			_totalTaskCount = total;
		}

		public long totalTaskCount() {
			return _totalTaskCount;
		}

		public void setReportBytes(boolean reportBytes) {
			_reportBytes = reportBytes;

		}

		public boolean reportBytes() {
			return _reportBytes;
		}

		public void setTotalTaskBytes(long totalBytes) {
			_totalTaskBytes = totalBytes;
		}

		public long totalTaskBytes() {
			return _totalTaskBytes;
		}
	}

	/***
	 * Default MAX NUMBER of concurrent downloads
	 */
	public static final int DEFAULT_MAX_NB_CONCURRENT = 1;

	public static final String TASK_NAME = "export";

	/**
	 * Mutable holder that lets the anonymous `OutputConsumer` in `consume` hand back the copy
	 * result, since a captured local must be effectively final.
	 */
	public static class ConsumeResult {
		private boolean _consumed = false;

		public boolean consumed() {
			return _consumed;
		}

		public void setConsumed(boolean consumed) {
			_consumed = consumed;
		}
	}

	/**
	 * Writes each matched object to the output and, when a task name is set, reports progress to a
	 * named server task. The `begin`, `end`, `completed`, `add`, `remove` and `terminate` methods
	 * synchronize on this instance.
	 */
	private static class AssetExportConsumer implements Consumer, TaskProgressHandler {

		private static final String BYTES_UOW_NAME = "bytes";

		private Options _ops;

		private ServerClient.Connection _cxn;

		/**
		 * Requests currently executing in `consume`; `terminate` aborts them, so each is added
		 * before it runs and removed afterwards.
		 */
		private LinkedList<ServiceRequest> _srs = new LinkedList<ServiceRequest>();
		private boolean _terminated;

		/**
		 * `_taskId` stays -1 when no server task was started, and then `end` and `completed` send
		 * nothing.
		 */
		private long _totalTaskCount = -1;
		private long _currentBatchCount = 0;
		private long _taskId = -1;

		private long _totalBytesTransmitted = 0;
		private long _totalBytesReported = 0;

		private long _lastUpdate;

		public AssetExportConsumer(ServerClient.Connection cxn, Options ops) throws Throwable {
			_cxn = cxn;
			_ops = ops;
			_lastUpdate = 0;
		}

		/**
		 * The flag is set before aborting, so any later `add` throws and no new request starts.
		 * Abort failures are swallowed so the remaining requests are still aborted.
		 */
		public synchronized void terminate() {
			_terminated = true;
			for (ServiceRequest sr : _srs) {
				try {
					sr.abort();
				} catch (Throwable e) {
				}
			}
		}

		private synchronized void add(ServiceRequest sr) throws Throwable {
			if (_terminated) {
				throw new Exception("Consumption has been terminated");
			}
			_srs.add(sr);
		}

		private synchronized void remove(ServiceRequest sr) {
			_srs.remove(sr);
		}

		@Override
		public synchronized void begin() throws Throwable {

			// Without a task name no server task is begun, which turns off all progress reporting.
			if (_ops.taskName() == null) {
				return;
			}

			if (_ops.countTasks()) {
				_totalTaskCount = _ops.totalTaskCount();
			} else {
				_totalTaskCount = -1;
			}

			XmlStringWriter w = new XmlStringWriter();
			w.add("name", _ops.taskName());
			if (_totalTaskCount != -1) {
				w.add("nb", _totalTaskCount);
			}

			if (_ops.reportBytes()) {
				// Declares a bytes unit of work whose total is the byte count taken from the
				// iterator in `execute`.
				w.add("units-of-work", new String[] { "nb", Long.toString(_ops.totalTaskBytes()) }, BYTES_UOW_NAME);
			}

			w.add("remove-after", _ops.removeAfter());
			// The server returns the new task's id, which later complete and end calls use.
			ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.begin", w.document(), 0);
			try {
				XmlDoc.Element result = sr.execute();
				_taskId = result.longValue("task");
			} finally {
				sr.close();
			}
		}

		@Override
		public synchronized void end() throws Throwable {

			if (_taskId != -1) {
				XmlStringWriter w = new XmlStringWriter();
				w.add("id", _taskId);
				// Sends the files left over from the last partial batch. For example, with a batch
				// size of 100 and 250 files reported one at a time, complete is sent at 100 and
				// 200, and end sends 50. It also sends any bytes not yet reported.
				w.add("nb", _currentBatchCount);

				if (_ops.reportBytes()) {
					w.add("units-of-work", new String[] { "nb", Long.toString(_totalBytesTransmitted-_totalBytesReported) }, BYTES_UOW_NAME);
				}

				ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.end", w.document(), 0);
				try {
					sr.execute();
				} finally {
					sr.close();
				}
			}
		}

		@Override
		public synchronized void completed(long files, long bytes) throws Throwable {
			if (_taskId != -1) {
				// A call with files returns after counting, so any bytes passed in the same call
				// are ignored; bytes are only added on calls where files is 0 or less.
				if (files > 0) {
					_currentBatchCount += files;
					if (_currentBatchCount >= _ops.taskBatchSize()) {
						// report...
						XmlStringWriter w = new XmlStringWriter();
						w.add("id", _taskId);
						w.add("nb", _currentBatchCount);
						ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
						try {
							sr.execute();
						} finally {
							sr.close();
						}
						_currentBatchCount = 0;
					}
					return;
				}
				if (_ops.reportBytes()) {
					if (bytes > 0) {
						_totalBytesTransmitted += bytes;
						long now = Calendar.getInstance().getTimeInMillis();
						// Byte reports are throttled to one per second, and each sends only the
						// delta since the last report. For example, 5000 transmitted minus 3000
						// reported sends 2000. Because `_lastUpdate` starts at 0, the first call
						// always reports.
						if (now-_lastUpdate > 1000) {
							XmlStringWriter w = new XmlStringWriter();
							w.add("id", _taskId);
							w.add("units-of-work", new String[]{"nb", Long.toString(_totalBytesTransmitted-_totalBytesReported)}, BYTES_UOW_NAME);
							ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
							try {
								sr.execute();
							} finally {
								sr.close();
							}
							_lastUpdate = Calendar.getInstance().getTimeInMillis();
							_totalBytesReported = _totalBytesTransmitted;
						}
					}
				}
			}
		}

		@Override
		public boolean consume(Construct c, ObjectRef ar, Attributes attributes, ConsumerOutput in) throws Throwable {

			// When existence must be checked, the server is queried for the asset by namespace and
			// name. If no asset with content is found, the object is not consumed and no download
			// starts.
			if (attributes.checkIfExists()) {
				boolean exists = false;
				StringBuilder sb = new StringBuilder();
				// Quotes in the names are doubled for the query, and the query is escaped for the XML.
				String name = XmlStringWriter.safeValue(ar.name().replace("'", "''"));
				// The namespace is escaped in the same way as the name.
				sb.append("<where> namespace='" + XmlStringWriter.safeValue(ar.namespace().replace("'", "''")) + "' and name=");
				if (attributes.ignoreCase()) {
					sb.append("ignore-case('" + name + "')");
				} else {
					sb.append("'" + name + "'");
				}
				sb.append(" and asset has content</where><action>get-meta</action>");
				ServiceRequest sr = new ServiceRequest(_cxn, "asset.query", sb.toString(), 0);
				try {
					XmlDoc.Element result = sr.execute();
					if (result != null && result.hasSubElements()) {
						XmlDoc.Element asset = result.element("asset");
						if (asset != null && asset.hasSubElements()) {
							// With case-insensitive matching, the reference takes the server's
							// spelling of the name and path, so the output file is named as
							// stored.
							if (attributes.ignoreCase() && !StringUtil.equals(ar.name(), asset.stringValue("name"))) {
								ar.setName(asset.stringValue("name"));
								ar.setPath(asset.stringValue("path"));
							}
							XmlDoc.Element meta = asset.element("meta");
							MimeType type = new NamedMimeType(asset.stringValue("type", "content/unknown"));
							ar.setMetadata(meta);
							ar.setType(type);
							// The reference is refreshed from the query result, so the download
							// uses the server's current type, metadata and content.
							ar.setContent(AssetDownloadUtil.getContentRef(_cxn, null, asset.element("content")));
							exists = true;
						}
					}
				} finally {
					sr.close();
				}
				if (!exists) {
					return false;
				}
			}
			ConsumeResult cr = new ConsumeResult();
			// Collections and symbolic links are written locally without a download request.
			if (ar.isCollection()) {
				// Collections are passed to the output without any content.
				in.copyFrom(null, _ops.exportPath(), null);
				return true;
			} else if (ar.isSymLink()) {
				return in.symlinkFrom(_ops.exportPath(), ar.symlink());
			}
			// A null request means nothing is to be fetched for this object, so it counts as not
			// consumed.
			ServiceRequest sr = AssetDownloadServiceRequest.create(_cxn, c, _ops, ar, attributes);
			if (sr == null) {
				return false;
			}
			try {
				// Registering first lets `terminate` abort a running download. It throws if
				// termination already happened, and the inner finally always unregisters the
				// request.
				add(sr);
				try {
					MetadataDownloadAttributes mda = c.metadataDownloadAttributes();
					boolean proceedWithMeta = true;
					// Content is streamed when the asset has content and either no metadata
					// attributes are given or they ask for content. Otherwise only metadata can be
					// fetched, and only when the attributes exist and ask for it; every other case
					// returns false.
					if (ar.hasContent() && (mda == null || (mda != null && mda.downloadContent()))) {
						sr.execute(null, new ServerClient.OutputConsumer() {
							@Override
							protected void consume(XmlDoc.Element re, LongInputStream is) throws Throwable {
								if (_ops.includeAssetName()) {
									// With the asset name included, the output goes to a file of
									// that name under the export path, checked by
									// `fileInExportPath`, and the whole reply element is passed
									// instead of its asset child.
									cr.setConsumed(in.copyFrom(is, fileInExportPath(_ops.exportPath(), ar.name()), re));
								} else {
									cr.setConsumed(in.copyFrom(is, _ops.exportPath(), re.element("asset")));
								}
							}
						});
						proceedWithMeta = false;
					}

					if (proceedWithMeta) {
						if (mda != null) {
							if (mda.downloadMeta()) {
								XmlDoc.Element result = sr.execute();
								cr.setConsumed(in.copyFrom(null, _ops.exportPath(), result.element("asset")));
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				} finally {
					remove(sr);
				}
			} catch (Throwable t) {
				cr.setConsumed(false);
				throw t;
			} finally {
				sr.close();
			}
			return cr.consumed();
		}

		/**
		 * Rejects names that escape the export directory by comparing canonical paths. For
		 * example, base /out and name ../x give /x, which does not start with /out, so it throws.
		 * A null base is resolved against the working directory.
		 */
		private static File fileInExportPath(File base, String name) throws Throwable {
			File f = new File(base, name);
			File root = (base == null ? new File("") : base).getCanonicalFile();
			if (!f.getCanonicalFile().toPath().startsWith(root.toPath())) {
				throw new Exception("Asset name '" + name + "' resolves outside of the export path");
			}
			return f;
		}

		@Override
		public boolean transformMetaProfileExists(String name) throws Throwable {
			// Asks the server for its XSLT transform profiles and returns true only if one has a
			// name attribute equal to the given name.
			XmlStringWriter w = new XmlStringWriter();
			w.add("provider", "XSLT");
			ServiceRequest sr = new ServiceRequest(_cxn, "asset.meta.transform.provider.describe", w.document(), 0);
			try {
				XmlDoc.Element result = sr.execute();
				if (result != null) {
					List<XmlDoc.Element> profiles = result.elements("provider/profile");
					if (ListUtil.isNotEmpty(profiles)) {
						for (XmlDoc.Element profile : profiles) {
							if (StringUtil.equals(profile.stringValue("@name"), name)) {
								return true;
							}
						}
					}
				}
			} finally {
				sr.close();
			}
			return false;
		}
	}

	/**
	 * Updated by the listener callbacks below and read by the count accessors; `AtomicLong` keeps
	 * increments correct without locking.
	 */
	private AtomicLong _nbIgnored = new AtomicLong();
	private AtomicLong _nbSkipped = new AtomicLong();
	private AtomicLong _nbConsumed = new AtomicLong();
	private AtomicLong _consumedBytes = new AtomicLong();

	private ObjectRefCompiler _orc;
	private Consumer _c;
	private Options _ops;
	private ObjectRefIterator _oit;
	private boolean _testing;
	private boolean _verbose;
	private PrintStream _os;

	public AssetDownload(ObjectRefCompiler orc, Options ops) {
		this(orc, ops, null);
	}

	/**
	 * `oit` may be null, in which case the compiler finds objects itself. `execute` still reads
	 * totals from it when task counting and a task name are both set.
	 */
	public AssetDownload(ObjectRefCompiler orc, Options ops, ObjectRefIterator oit) {
		_orc = orc;
		_ops = ops;
		_oit = oit;
		_testing = false;
		_verbose = false;
		_os = null;
	}

	public boolean testing() {
		return _testing;
	}

	public void setTesting(boolean testing) {
		_testing = testing;
	}

	public boolean verbose() {
		return _verbose;
	}

	public void setVerbose(boolean verbose, PrintStream os) {
		_verbose = verbose;
		_os = os;
	}

	/**
	 * Runs the compiler with only a display consumer, so objects are listed but not downloaded.
	 */
	public long executeTest(PrintStream os) throws Throwable {
		_orc.process(new DisplayConsumer(os));
		return _orc.totalConsumed();
	}

	@Override
	public Long execute(ServerClient.Connection cxn) throws Throwable {

		NullConsumer nc = null;
		TaskProgressHandler ph = null;
		Consumer c;

		if (testing()) {
			nc = new NullConsumer();
			c = nc;
		} else {
			c = new AssetExportConsumer(cxn, _ops);
			// The totals are written into the shared options before processing starts, because the
			// consumer's `begin` reads them from there.
			if (_ops.countTasks() && StringUtil.hasValue(_ops.taskName())) {
				_ops.setTotalTaskCount(_oit.totalNb());
				if (_ops.reportBytes()) {
					_ops.setTotalTaskBytes(_oit.totalBytes());
				}
			}
			// In test mode `ph` stays null, so the compiler gets no progress handler and no server
			// task is reported.
			ph = (TaskProgressHandler) c;
		}

		if (verbose()) {
			// The display wrapper is applied after the progress handler is taken, so progress
			// still reaches the export consumer itself.
			c = new DisplayConsumer(_os, c);
		}

		_orc.setProgressHandler(ph);
		_c = c;
		// Starts consumption, possibly in the background, which is why the wait follows.
		process(_orc, c, _ops, _oit);

		waitUntilAllConsumed();

		// Test runs return the `NullConsumer`'s own total; real runs return the compiler's count
		// of consumed objects.
		if (nc != null) {
			return nc.total();
		} else {
			return _orc.totalConsumed();
		}
	}

	/***
	 * Compile and Process/Consuming the result if available
	 * 
	 * @throws Throwable
	 */
	protected void process(ObjectRefCompiler orc, Consumer c, Options ops, ObjectRefIterator oit) throws Throwable {
		// Registers this task as listener, so the counters below are updated while the compiler
		// runs.
		orc.addListener(this);
		if (oit == null) {
			orc.process(c, ops.abortOnLocalError(), ops.abortOnError());
		} else {
			orc.process(oit, c, ops.abortOnLocalError(), ops.abortOnError());
		}
	}

	/***
	 * Wait until all objects have been consumed
	 * 
	 * @throws Throwable
	 */
	private void waitUntilAllConsumed() throws Throwable {
		_orc.waitUntilAllConsumed();
	}

	/**
	 * The compiler is stopped first so no new objects are handed out, then in-flight requests are
	 * aborted, then it waits for work to drain. Errors while waiting are ignored.
	 */
	public void terminate() {
		_orc.terminate();
		_c.terminate();
		try {
			_orc.waitUntilAllConsumed();
		} catch (Throwable e) {
		}
	}

	public ObjectRefIterator objectRefIterator() {
		return _oit;
	}

	/***
	 * Compilation has begun
	 */
	public void analyzing(Construct c, ObjectRef ao, long nbBytes) {
	}

	/***
	 * Compile completed and waiting to be consumed
	 */
	public void waiting(Construct c, ObjectRef ao, long nbBytes) {
	}

	/***
	 * Consumer consuming the job now
	 */
	public void consuming(Construct c, ObjectRef ao, long nbBytes) {
	}

	/***
	 * Skipped the asset without consuming
	 */
	public void skipped(Construct c, ObjectRef ao, long nbBytes) {
		_nbSkipped.incrementAndGet();
	}

	/**
	 * Counts objects the compiler skipped, as reported through `skipped`.
	 */
	public long skippedCount() {
		return _nbSkipped.get();
	}

	/***
	 * The metadata transform profile is missing
	 */
	public void missingMetaProfile(Construct c, ObjectRef ao, long nbBytes) {
	}

	/***
	 * Bytes transmitted for the asset
	 */
	public void transmitting(long nbBytes) {
		// Adds each reported chunk to the running byte total returned by `consumedBytes`.
		_consumedBytes.addAndGet(nbBytes);
	}

	/***
	 * Object is ignored (from Construct matching)
	 */
	public void ignored(Construct c, ObjectRef ao) {
		// Counts objects that a construct's matching excluded, as reported through `ignored`.
		_nbIgnored.incrementAndGet();
	}

	public long ignoredCount() {
		return _nbIgnored.get();
	}

	/***
	 * Consumer has consumed the asset
	 */
	public void consumed(Construct c, ObjectRef ao, long nbBytes) {
		// Counts each object the consumer finished, independently of the compiler's own total.
		_nbConsumed.incrementAndGet();
	}

	public long consumedCount() {
		return _nbConsumed.get();
	}

	public long consumedBytes() {
		return _consumedBytes.get();
	}

	/**
	 * A retryable error has occurred
	 * 
	 */
	public void retryWait(Construct c, ObjectRef ao, Throwable t) {

	}

	@Override
	public void retry(Construct c, ObjectRef ao) {

	}
}
