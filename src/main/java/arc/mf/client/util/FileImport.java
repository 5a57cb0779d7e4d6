/*
 * Imports a local file tree into an asset server and tracks its progress there. A
 * FileSystemCompiler walks the files and matches them to constructs, then hands each match to a
 * consumer. FileImportConsumer turns each match into one service request: an asset import, a
 * collection or namespace create, or the construct's own service. It streams the content, can
 * compare checksums, and reports progress to a named server task. execute builds the consumer, may
 * create a parent collection, runs the compiler, waits, moves files, and removes an unused parent.
 * Options is shared by all of these, and terminate relies on the consumer that execute sets up.
 */
package arc.mf.client.util;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.ConsumerInput;
import arc.file.matching.ConsumerService;
import arc.file.matching.FileIterator;
import arc.file.matching.FileMoveInstruction;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.TaskProgressHandler;
import arc.file.matching.consumer.DisplayConsumer;
import arc.file.matching.consumer.NullConsumer;
import arc.file.matching.metadata.XsltTransformerCache;
import arc.mf.client.ClientTask;
import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.mf.client.file.matching.AssetTransformTemplateResolver;
import arc.streams.StreamCopy;
import arc.utils.CollectionUtil;
import arc.utils.FileUtil;
import arc.utils.StringUtil;
import arc.utils.Task;
import arc.utils.UnitsOfWork;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements ClientTask so the import runs against a connection, and FileSystemCompiler.Listener
 * so that process can register it with the compiler to count skipped and ignored entries.
 */
public class FileImport implements ClientTask<FileImportStatistics>, FileSystemCompiler.Listener {

    public static final int DEFAULT_MAX_NB_CONCURRENT = 1;
    /**
     * Default server task name in Options; begin sends it to server.task.named.begin unless the
     * caller sets the task name to null.
     */
    public static final String TASK_NAME = "import";

    /**
     * Mutable set of import settings, read by the consumer and the request builders during
     * consume. An id of -1 means unset, and execute may write a newly created parent id back into
     * the same instance.
     */
    public static class Options {

        /**
         * -1 means no parent. execute replaces it with the id of the parent it creates when
         * createParent is set.
         */
        private long _pid;
        private String _parentNamespace;
        /**
         * When this has a value, empty directories become collection assets instead of asset
         * namespaces (see consume).
         */
        private String _parentAssetPath;
        /**
         * Non-null makes allAssetsInSameNamespace true, which makes consume keep only the last
         * path element of each file.
         */
        private String _parentName;
        private boolean _createParent;
        /**
         * -1 means no target asset; assetHasBeenSpecified tests exactly this value.
         */
        private long _aid;
        private String _namespace;
        private String _customNamespace;
        private boolean _relativeCustomNamespace;
        private String _name;
        private boolean _autoName;
        private String _type;
        private String _model;
        private boolean _collection;
        private boolean _licence;
        private Collection<String> _licences;
        private String _description;
        private XmlDoc.Element _geo;
        private XmlDoc.Element _meta;
        private boolean _replaceAllMeta;
        private XmlDoc.Element _re;
        /**
         * Created lazily by setVariableValue; null means no variables at all.
         */
        private Map<String, String> _variables;
        private boolean _abortOnError;
        private boolean _abortOnLocalError;
        private boolean _allowIncompleteMeta;
        private boolean _allowInvalidMeta;
        private String _comment;
        private List<String> _labels;
        /**
         * Boxed, so a caller may store null here through the setter even though the default is
         * true.
         */
        private Boolean _analyzeContent;
        private boolean _generateCheckSum;
        private boolean _generateProxy;
        private boolean _indexContent;
        /**
         * Number of completed files gathered locally before one server.task.named.complete is
         * sent. This field keeps its initializer value, because the constructor does not set it.
         */
        private int _taskBatchSize = 100;
        private String _taskName;
        /**
         * When true, begin walks the whole tree once before the import so that the server task
         * gets a total count.
         */
        private boolean _countTasks;
        /**
         * Passed unchanged as remove-after when the server task is begun.
         */
        private long _removeAfter;
        /**
         * Enables byte totals in begin and byte-rate updates to the server task in completed and
         * end.
         */
        private boolean _reportBytes;
        /**
         * When false, a source file that is a symbolic link is imported without a content stream
         * (see isSymlink).
         */
        private boolean _followSymlinks = false;
        private boolean _validateCsum;

        /**
         * Sets defaults: no parent or asset id, auto naming on, abort on both local and server
         * errors, and content analysis, checksum, proxy and indexing all on. Fields not named
         * here, such as the licence settings, the related element and invalid-metadata permission,
         * keep Java defaults of false or null.
         */
        public Options() {
            _pid = -1L;
            _createParent = false;
            _parentNamespace = null;
            _parentAssetPath = null;
            _parentName = null;
            _aid = -1L;
            _namespace = null;
            _customNamespace = null;
            _relativeCustomNamespace = false;
            _name = null;
            _autoName = true;
            _type = null;
            _model = null;
            _description = null;
            _geo = null;
            _meta = null;
            _replaceAllMeta = false;
            _abortOnError = true;
            _abortOnLocalError = true;
            _allowIncompleteMeta = false;
            _variables = null;
            _collection = false;
            _labels = null;
            _analyzeContent = true;
            _generateCheckSum = true;
            _generateProxy = true;
            _indexContent = true;
            _taskName = TASK_NAME;
            _countTasks = false;
            _removeAfter = 0L;
            _reportBytes = false;
            _validateCsum = false;
        }

        /**
         * Only the exact value -1 counts as unset, so an id of 0 or any other number counts as
         * specified.
         */
        public boolean assetHasBeenSpecified() {
            if (_aid == -1L) {
                return false;
            }
            return true;
        }

        public long assetId() {
            return _aid;
        }

        public void setAssetId(long id) {
            _aid = id;
        }

        public long parentId() {
            return _pid;
        }

        public void setParentId(long pid) {
            _pid = pid;
        }

        public String parentAssetPath() {
            return _parentAssetPath;
        }

        public void setParentAssetPath(String value) {
            _parentAssetPath = value;
        }

        /**
         * Either an id or a non-empty asset path is enough; both may be set at once.
         */
        public boolean hasParentAsset() {
            return _pid != -1L || StringUtil.hasValue(_parentAssetPath);
        }

        public void setCreateParent(boolean create) {
            _createParent = create;
        }

        public boolean createParent() {
            return _createParent;
        }

        /**
         * A null check only, so an empty string counts as a namespace, unlike hasCustomNamespace,
         * which also needs a non-empty value.
         */
        public boolean hasNamespace() {
            if (_namespace == null) {
                return false;
            }
            return true;
        }

        public String namespace() {
            return _namespace;
        }

        public void setNamespace(String namespace) {
            _namespace = namespace;
        }

        public boolean hasCustomNamespace() {
            return StringUtil.hasValue(_customNamespace);
        }

        public String customNamespace() {
            return _customNamespace;
        }

        public void setCustomNamespace(String namespace) {
            _customNamespace = namespace;
        }

        public boolean relativeCustomNamespace() {
            return _relativeCustomNamespace;
        }

        public void setRelativeCustomNamespace(boolean relative) {
            _relativeCustomNamespace = relative;
        }

        /**
         * True whenever a parent namespace is set; consume then flattens every path to its last
         * element.
         */
        public boolean allAssetsInSameNamespace() {
            if (_parentNamespace == null) {
                return false;
            }
            return true;
        }

        public String parentNamespace() {
            return _parentNamespace;
        }

        /**
         * The parent namespace wins over the plain namespace. For example, namespace "/a" and
         * parent namespace "/p" give "/p". With both null the result is null.
         */
        public String namespaceToCreateAssets() {
            if (_parentNamespace == null) {
                return _namespace;
            } else {
                return _parentNamespace;
            }
        }

        public void setParentNamespace(String namespace) {
            _parentNamespace = namespace;
        }

        public String parentName() {
            return _parentName;
        }

        public void setParentName(String name) {
            _parentName = name;
        }

        public String name() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public boolean autoName() {
            return _autoName;
        }

        public void setAutoName(boolean auto) {
            _autoName = auto;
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

        public String type() {
            return _type;
        }

        public void setType(String type) {
            _type = type;
        }

        public String model() {
            return _model;
        }

        public void setModel(String model) {
            _model = model;
        }

        public String description() {
            return _description;
        }

        public void setDescription(String description) {
            _description = description;
        }

        public boolean collection() {
            return _collection;
        }

        public void setCollection(boolean collection) {
            _collection = collection;
        }

        public boolean licence() {
            return _licence;
        }

        public void setLicence(boolean licence) {
            _licence = licence;
        }

        public boolean hasLicences() {
            return CollectionUtil.isNotEmpty(_licences);
        }

        public Collection<String> licences() {
            return _licences;
        }

        public void setLicences(Collection<String> licences) {
            _licences = licences;
        }

        public XmlDoc.Element geoShape() {
            return _geo;
        }

        public void setGeoShape(XmlDoc.Element gs) {
            _geo = gs;
        }

        public XmlDoc.Element metadata() {
            return _meta;
        }

        public boolean replaceAllMeta() {
            return _replaceAllMeta;
        }

        /**
         * The metadata and its replace-all flag are always set together, so replacing the metadata
         * also resets the flag.
         */
        public void setMetadata(XmlDoc.Element meta, boolean replaceAll) {
            _meta = meta;
            _replaceAllMeta = replaceAll;
        }

        public XmlDoc.Element related() {
            return _re;
        }

        public void setRelated(XmlDoc.Element related) {
            _re = related;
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

        public boolean allowIncompleteMeta() {
            return _allowIncompleteMeta;
        }

        public void setAllowIncompleteMeta(boolean allow) {
            _allowIncompleteMeta = allow;
        }

        public boolean allowInvalidMeta() {
            return _allowInvalidMeta;
        }

        public void setAllowInvalidMeta(boolean allow) {
            _allowInvalidMeta = allow;
        }

        public String comment() {
            return _comment;
        }

        public void setComment(String comment) {
            _comment = comment;
        }

        public List<String> labels() {
            return _labels;
        }

        public void setLabels(List<String> labels) {
            _labels = labels;
        }

        public Boolean analyzeContent() {
            return _analyzeContent;
        }

        public void setAnalyzeContent(Boolean value) {
            _analyzeContent = value;
        }

        public boolean generateCheckSum() {
            return _generateCheckSum;
        }

        public void setGenerateCheckSum(boolean value) {
            _generateCheckSum = value;
        }

        public boolean generateProxy() {
            return _generateProxy;
        }

        public void setGenerateProxy(boolean value) {
            _generateProxy = value;
        }

        public boolean indexContent() {
            return _indexContent;
        }

        public void setIndexContent(boolean value) {
            _indexContent = value;
        }

        /**
         * Creates the map on first use; setting the same variable twice keeps the last value.
         */
        public void setVariableValue(String variable, String value) {
            if (_variables == null) {
                _variables = new HashMap<String, String>();
            }
            _variables.put(variable, value);
        }

        /**
         * Keeps the caller's map itself, so later setVariableValue calls write into that map. A
         * null argument clears all variables.
         */
        public void setVariables(Map<String, String> vars) {
            _variables = vars;
        }

        /**
         * Returns null both when no map exists and when the variable is absent, so callers cannot
         * tell these cases apart.
         */
        public String variableValue(String variable) {
            if (_variables == null) {
                return null;
            }
            return _variables.get(variable);
        }

        public boolean validateCsum() {
            return _validateCsum;
        }

        public void setValidateCsum(boolean validateCsum) {
            _validateCsum = validateCsum;
        }

        public boolean followSymlinks() {
            return _followSymlinks;
        }

        public void setFollowSymlinks(boolean value) {
            _followSymlinks = value;
        }

        /**
         * Copy for reuse: metadata is deep-copied with copy() and variables go into a new HashMap,
         * but the labels list and geo element are shared with this instance. Fields not set here
         * keep constructor defaults in the copy, for example parent namespace, parent name,
         * createParent, task name, batch size, removeAfter and reportBytes.
         */
        public Options duplicate() {
            Options op = new Options();
            op.setAssetId(_aid);
            op.setParentId(_pid);
            op.setParentAssetPath(_parentAssetPath);
            op.setName(_name);
            op.setNamespace(_namespace);
            op.setCustomNamespace(_customNamespace);
            op.setRelativeCustomNamespace(_relativeCustomNamespace);
            op.setType(_type);
            op.setModel(_model);
            op.setDescription(_description);
            op.setGeoShape(_geo);
            op.setMetadata(_meta == null ? null : _meta.copy(), _replaceAllMeta);
            op.setAbortOnError(_abortOnError);
            op.setAbortOnLocalError(_abortOnLocalError);
            op.setAllowIncompleteMeta(_allowIncompleteMeta);
            op.setAllowInvalidMeta(_allowInvalidMeta);
            op.setComment(_comment);
            op.setLabels(_labels);
            op.setAnalyzeContent(_analyzeContent);
            op.setGenerateCheckSum(_generateCheckSum);
            op.setGenerateProxy(_generateProxy);
            op.setIndexContent(_indexContent);
            if (_variables != null) {
                op.setVariables(new HashMap<String, String>(_variables));
            }
            op.setValidateCsum(_validateCsum);
            op.setFollowSymlinks(_followSymlinks);
            return op;
        }

        public void setReportBytes(boolean reportBytes) {
            _reportBytes = reportBytes;
        }

        public boolean reportBytes() {
            return _reportBytes;
        }
    }

    /**
     * Callback through which the consumer passes file-move instructions back. execute connects it
     * to the compiler's addFileMoveInstructions, and moveFiles applies them after all files are
     * consumed.
     */
    private interface FileMoveRequestListener {
        public void addFileMoveInstructions(List<FileMoveInstruction> instructions) throws Throwable;
    }

    /**
     * One instance per execute. The synchronized methods guard the list of in-flight requests and
     * the progress counters, while consume is not synchronized and reaches shared state only
     * through add and remove.
     */
    private static class FileImportConsumer implements Consumer, TaskProgressHandler {

        /**
         * Unit-of-work names used both for local Task progress and for units-of-work on the server
         * task; process registers the same two names.
         */
        public static final String BYTES_UOW_NAME = "bytes";
        public static final String SKIPPED_UOW_NAME = "skipped";

        private ServerClient.Connection _cxn;
        private Options _ops;
        /**
         * Requests currently executing, kept so that terminate can abort them.
         */
        private LinkedList<ServiceRequest> _srs;
        private boolean _terminated;
        /**
         * -1 means the total was not counted; begin then leaves "nb" out of the task request.
         */
        private long _totalTaskCount;
        /**
         * Files completed since the last report to the server; reset after each batch report.
         */
        private long _currentBatchCount;
        private long _currentBatchSkippedCount;
        /**
         * -1 means no server task exists, which turns off every server-side progress update.
         */
        private long _taskId;
        private long _totalTaskBytes;
        /**
         * The gap between bytes transmitted and bytes reported is the amount not yet sent to the
         * server task.
         */
        private long _totalBytesTransmitted;
        private long _totalBytesReported;
        private long _lastUpdate;
        /**
         * Running totals, because Task.completed is given the total so far for bytes and skipped
         * rather than the increment.
         */
        private long _totalReportedTaskBytes;
        private long _totalReportedTaskSkipped;
        private FileImportStatistics _stats;
        private FileMoveRequestListener _fileMoveRequestListener = null;

        public FileImportConsumer(ServerClient.Connection cxn, final Options ops, FileMoveRequestListener fml,
                FileImportStatistics stats) throws Throwable {
            _cxn = cxn;
            _ops = ops;
            _srs = new LinkedList<ServiceRequest>();
            _terminated = false;
            _totalTaskCount = -1L;
            _currentBatchCount = 0L;
            _currentBatchSkippedCount = 0L;
            _taskId = -1L;
            _totalTaskBytes = 0L;
            _totalBytesTransmitted = 0L;
            _totalBytesReported = 0L;
            _lastUpdate = 0L;
            _totalReportedTaskBytes = 0L;
            _totalReportedTaskSkipped = 0L;
            _fileMoveRequestListener = fml;
            _stats = stats;
        }

        /**
         * Setting the flag before the loop makes add refuse any request that starts afterwards.
         * Errors from abort are swallowed so that every outstanding request still gets an abort
         * call.
         */
        @Override
        public synchronized void terminate() {
            // Attempt to abort all outstanding requests.
            _terminated = true;
            for (ServiceRequest sr : _srs) {
                try {
                    sr.abort();
                } catch (Throwable e) {
                    // We're aborting - so just eat any/all exceptions
                }
            }
        }

        /**
         * Refusing new requests after termination stops a consume that starts late from running a
         * request that terminate could no longer abort.
         */
        private synchronized void add(ServiceRequest sr) throws Throwable {
            if (_terminated) {
                throw new Exception("Consumption has been terminated");
            }
            _srs.add(sr);
        }

        private synchronized void remove(ServiceRequest sr) {
            _srs.remove(sr);
        }

        /**
         * With countTasks, FileUtil.visit walks the whole tree and its result becomes the task
         * total; sizes of regular files are summed only when reportBytes is on. A server task is
         * then begun with the skipped unit starting at 0, and its id is read from "task".
         */
        @Override
        public synchronized void begin(File root) throws Throwable {

            // Start counting the number of tasks?
            if (_ops.countTasks()) {
                _totalTaskCount = FileUtil.visit(root, new FileUtil.Visitor() {

                    @Override
                    public boolean visit(File file) throws Throwable {
                        if (_ops.reportBytes() && file.isFile()) {
                            _totalTaskBytes += file.length();
                        }
                        return false; // Full traversal performed
                    }
                });
            } else {
                _totalTaskCount = -1L;
            }
            if (_ops.taskName() != null) {
                XmlStringWriter w = new XmlStringWriter();
                w.add("name", _ops.taskName());
                // "nb" is sent only when the tree was counted, so an uncounted import begins a
                // task with no known total.
                if (_totalTaskCount != -1) {
                    w.add("nb", _totalTaskCount);
                }
                if (_ops.reportBytes()) {
                    w.add("units-of-work", new String[] { "nb", Long.toString(_totalTaskBytes) }, BYTES_UOW_NAME);
                }
                w.add("units-of-work", new String[] { "nb", Long.toString(0) }, SKIPPED_UOW_NAME);
                w.add("remove-after", _ops.removeAfter());
                ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.begin", w.document(), 0);
                try {
                    XmlDoc.Element result = sr.execute();
                    _taskId = result.longValue("task");
                } finally {
                    sr.close();
                }
            }
        }

        /**
         * Sends whatever completed did not yet report: the leftover batch count, the unsent byte
         * gap and leftover skipped files. For example, with a batch size of 100 and one file per
         * call over 250 files, completed reports 100 and 100, and end sends 50. Unlike completed,
         * failures here propagate to the caller.
         */
        @Override
        public synchronized void end() throws Throwable {
            if (_taskId != -1) {
                XmlStringWriter w = new XmlStringWriter();
                w.add("id", _taskId);
                w.add("nb", _currentBatchCount);
                if (_ops.reportBytes()) {
                    w.add("units-of-work", new String[] { "nb",
                            Long.toString(_totalBytesTransmitted - _totalBytesReported) }, BYTES_UOW_NAME);
                }
                if (_currentBatchSkippedCount > 0) {
                    w.add("units-of-work", new String[] { "nb", Long.toString(_currentBatchSkippedCount) },
                            SKIPPED_UOW_NAME);
                }
                ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.end", w.document(), 0);
                try {
                    sr.execute();
                } finally {
                    sr.close();
                }
            }
        }

        /**
         * Local Task progress gets the file increment but running totals for bytes and skipped.
         * The server task receives batched file counts, or byte updates at most once per second.
         */
        @Override
        public synchronized void completed(long files, long skipped, long bytes) throws Throwable {

            if (files > 0) {
                Task.completed(files);
            }

            // report bytes progress ?
            if (bytes > 0) {
                _totalReportedTaskBytes += bytes;
                // report to the progress listener
                Task.completed(BYTES_UOW_NAME, _totalReportedTaskBytes);
            }
            // report skipped progress ?
            if (skipped > 0) {
                _totalReportedTaskSkipped += skipped;
                // report to the progress listener
                Task.completed(SKIPPED_UOW_NAME, _totalReportedTaskSkipped);
            }

            // Update server task progress
            if (_taskId != -1) {

                // Counts accumulate even when a call reports only skipped files, so they ride
                // along with the next batch or with end.
                _currentBatchCount += files;
                _currentBatchSkippedCount += skipped;

                // Batching and byte reporting are exclusive: bytes that arrive in the same call as
                // completed files update only the local total, not the server byte gap.
                if (files > 0) {
                    // Report partial task completion to the server?
                    if (_currentBatchCount >= _ops.taskBatchSize()) {
                        XmlStringWriter w = new XmlStringWriter();
                        w.add("id", _taskId);
                        w.add("nb", _currentBatchCount);
                        // Report skipped?
                        if (_currentBatchSkippedCount > 0) {
                            w.add("units-of-work", new String[] { "nb", Long.toString(_currentBatchSkippedCount) },
                                    SKIPPED_UOW_NAME);
                        }
                        ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
                        try {
                            sr.execute();
                        } catch (Throwable e) {
                            // Monitoring didn't work.  Ignore that but
                            // lose updates.
                        } finally {
                            sr.close();
                        }
                        // The reset also runs after a failed request, so counts from a failed
                        // report are never resent.
                        _currentBatchCount = 0L;
                        _currentBatchSkippedCount = 0L;
                    }
                } else {
                    // report bytes transmission rate
                    if (_ops.reportBytes() && bytes > 0) {
                        // update the total progress bar with bytes transmission information
                        _totalBytesTransmitted += bytes;
                        // The first byte update is sent at once, because _lastUpdate starts at 0.
                        // For example, with 3 MB transmitted and 1 MB already reported, the
                        // request carries 2 MB.
                        long now = Calendar.getInstance().getTimeInMillis();
                        // throttle, don't update the task progress more than every 1s
                        if ((now - _lastUpdate) > 1000) {
                            XmlStringWriter w = new XmlStringWriter();
                            w.add("id", _taskId);
                            w.add("units-of-work", new String[] { "nb",
                                    Long.toString(_totalBytesTransmitted - _totalBytesReported) }, BYTES_UOW_NAME);
                            ServiceRequest sr = new ServiceRequest(_cxn, "server.task.named.complete", w.document(), 0);
                            try {
                                sr.execute();
                            } catch (Throwable e) {
                                // Monitoring didn't work.  Ignore that but
                                // lose updates.
                            } finally {
                                sr.close();
                            }
                            // These lines run even when the request failed, because its exception
                            // is caught, so a failed byte update is treated as reported.
                            _lastUpdate = Calendar.getInstance().getTimeInMillis();
                            _totalBytesReported = _totalBytesTransmitted;

                        }
                    }
                }
            }
        }

        /**
         * True only for a symbolic link when links are not followed. consume then imports the
         * entry without streaming its content. A null path gives false.
         */
        public boolean isSymlink(String path) {
            if (path == null) {
                return false;
            }
            Path p = Paths.get(path);
            return Files.isSymbolicLink(p) && !_ops.followSymlinks();
        }

        /**
         * Returns true only when a request was executed. It returns false for entries it ignores
         * or when no request was built, and in that case any file moves are still queued. The
         * construct's own service takes priority over the built-in asset and namespace requests.
         */
        @Override
        public boolean consume(Construct c, String path, Attributes attributes, ConsumerInput in) throws Throwable {

            boolean addInput = true;

            // There may be a service that handles this
            ServiceRequest sr;
            ConsumerService svc = c.service();
            if (svc == null) {
                // An archive or an entry with a non-negative length is imported as an asset;
                // otherwise the entry has no content and is only created when the construct asks
                // for empty directories.
                if (c.archive() || attributes.length() >= 0) {
                    // When all assets go into the same namespace, only the
                    // last path element is used.
                    String cpath = _ops.allAssetsInSameNamespace() ? arc.utils.Path.name(path, "/") : path;
                    sr = AssetImportServiceRequest.create(_cxn, c, _ops, cpath, attributes, _stats);
                    // The asset is still created, but without a data stream when the construct
                    // references the file, does not consume content, or points at an unfollowed
                    // symbolic link.
                    if (c.fileAsReference() || !c.consumeContent() || isSymlink(attributes.sourceFilePath())) {
                        addInput = false;
                    }
                } else {
                    // No content and not an archive. If the construct indicates
                    // that empty directories should be imported then import them.
                    if (c.importEmptyDirectories()) {

                        // With a parent asset path, create collection assets
                        // from the directories
                        if (StringUtil.hasValue(_ops.parentAssetPath())) {
                            sr = CollectionAssetCreateServiceRequest.create(_cxn, _ops, path);

                        } else {
                            // Create an asset namespace with the same path
                            sr = AssetNamespaceCreateServiceRequest.create(_cxn, _ops, path);
                        }
                        addInput = false;
                    } else {
                        // Ignore
                        return false;
                    }
                }
            } else {
                // Invoke service.
                //
                sr = ServiceCallRequest.create(_cxn, c, _ops, svc, path, attributes);
            }
            // A null request means the builder declined this entry. File moves are still queued so
            // the construct's move rule applies either way.
            if (sr == null) {
                if (c.shouldMoveFile() && _fileMoveRequestListener != null) {
                    _fileMoveRequestListener.addFileMoveInstructions(c.getFilesForMovement(in.sourceRoot(),
                            in.sourceFiles()));
                }
                return false;
            }
            XmlDoc.Element re;
            try {
                // Add the data stream ?
                if (addInput) {
                    // If the construct is matching a file that isn't going to be loaded as data
                    // (perhaps for type detection or to be referenced etc) then we don't add it as
                    // input.
                    String source = null;
                    // The source path is sent only for exactly one source file; with none or
                    // several it stays null.
                    if (CollectionUtil.size(in.sourceFiles()) == 1) {
                        // With a single source file, the input source is the path to that file.
                        File first = CollectionUtil.first(in.sourceFiles());
                        source = FileUtil.convertToUnixPath(first);
                    }
                    // Content is pulled from the consumer input only when the request copies it to
                    // the output stream, using the attributes' length and the request's store
                    // setting.
                    sr.add(new ServerClient.GeneratedInput(attributes.encapsulationMimeType(), null, source,
                            attributes.length(), sr.storeForInputs()) {

                        @Override
                        protected void copyTo(OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
                            in.copyTo(os, ac);
                        }
                    });
                }

                // Registered before execute so that terminate can abort it. If termination has
                // already happened this throws, and the outer finally still closes the request.
                add(sr);
                try {
                    // Execute service request. If this fails an exception is immediately thrown
                    re = sr.execute();
                    // Deal with any file moving
                    if (c.shouldMoveFile() && _fileMoveRequestListener != null) {
                        _fileMoveRequestListener.addFileMoveInstructions(c.getFilesForMovement(in.sourceRoot(),
                                in.sourceFiles()));
                    }

                    if (addInput) {
                        // The id comes from "id", or from "version/@id" when "id" is absent. The
                        // server checksum is hex, so "1a2b" parses to 6699. A mismatch throws
                        // CsumMismatchException, and a missing server checksum skips the
                        // comparison.
                        if (_ops.validateCsum()) {
                            // get the Csum from content.
                            long id = re.longValue("id", -1L);
                            if (id == -1L) {
                                // no id returned: use the id of the version
                                id = re.longValue("version/@id");
                            }
                            long localCsum = in.csum();
                            XmlStringWriter w = new XmlStringWriter();
                            w.add("id", id);
                            XmlDoc.Element res = _cxn.execute("asset.check.sum.get", w.document());
                            String serverCsum = res.value("csum");
                            if (serverCsum != null) {
                                long sCsum = Long.parseLong(serverCsum, 16);
                                if (localCsum != sCsum) {
                                    // if not equal, then throw exception so the asset can be retried.
                                    throw new CsumMismatchException(id, localCsum, sCsum, new File(
                                            attributes.sourceFilePath()));
                                }
                            }
                        }
                    }
                } finally {
                    // Removed in a finally block so that failed or aborted requests do not stay in
                    // the list that terminate walks.
                    remove(sr);
                }
            } finally {
                sr.close();
            }
            return true;
        }
    }

    private FileSystemCompiler _fsc;
    /**
     * Set by execute and used by terminate.
     */
    private Consumer _c;
    private Options _ops;
    /**
     * Optional file iterator; when null, process lets the compiler find the files itself.
     */
    private FileIterator _fit;
    private boolean _testing;
    private boolean _verbose;
    private PrintStream _os;
    /**
     * Updated by the ignored and skipped listener callbacks, which process registers.
     */
    private long _nbIgnored;
    private long _nbSkipped;

    public FileImport(FileSystemCompiler fsc, Options ops) {
        this(fsc, ops, (FileIterator) null);
    }

    public FileImport(FileSystemCompiler fsc, Options ops, FileIterator fit) {
        _fsc = fsc;
        _ops = ops;
        _fit = fit;
        _testing = false;
        _verbose = false;
        _os = null;
        _nbIgnored = 0L;
        _nbSkipped = 0L;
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
     * Runs the compiler with a DisplayConsumer that prints each match; no connection is used. The
     * return value is the compiler's total consumed count.
     */
    public long executeTest(PrintStream os) throws Throwable {

        // Just use a DisplayConsumer and print out what is there
        _fsc.process(new DisplayConsumer(os));
        return _fsc.totalConsumed();
    }

    @Override
    public FileImportStatistics execute(ServerClient.Connection cxn) throws Throwable {
        return execute(cxn, null);
    }

    /**
     * A caller can pass its own statistics object to collect results; otherwise a new one is made.
     * The same object is handed to the consumer and returned.
     */
    public FileImportStatistics execute(ServerClient.Connection cxn, FileImportStatistics stats) throws Throwable {

        // Configure
        boolean pcreated = false;

        NullConsumer nc = null;
        TaskProgressHandler ph = null;
        FileImportStatistics rstats = stats != null ? stats : new FileImportStatistics();
        Consumer c;
        // In testing mode a NullConsumer replaces the importer and the progress handler stays
        // null, so the compiler gets no progress callbacks.
        if (testing()) {
            nc = new NullConsumer();
            c = nc;
        } else {
            c = new FileImportConsumer(cxn, _ops, new FileMoveRequestListener() {

                @Override
                public void addFileMoveInstructions(List<FileMoveInstruction> instructions) throws Throwable {
                    _fsc.addFileMoveInstructions(instructions);
                }

            }, rstats);
            // The cast happens before any DisplayConsumer wrapping, so progress still goes to the
            // import consumer when verbose is on.
            ph = (TaskProgressHandler) c;
        }
        // The wrapper prints each match and then passes it on to the import consumer or the null
        // consumer.
        if (verbose()) {
            c = new DisplayConsumer(_os, c);
        }
        _fsc.setProgressHandler(ph);
        _c = c;
        // A profile's transform rules find their templates as assets on this server, with the
        // credentials of this connection.
        if (cxn != null && cxn.client() instanceof RemoteServer) {
            XsltTransformerCache.initialize(new AssetTransformTemplateResolver((RemoteServer) cxn.client(),
                    cxn.authenticationDetails()));
        }

        // If we have not yet got a parent and the option to create one is true
        // then perform an asset.create call to create the parent.
        if (_ops.parentId() == -1L && _ops.createParent()) {
            XmlStringWriter w = new XmlStringWriter();
            String ns = _ops.namespace() == null ? "/" : _ops.namespace();
            String parentAssetNs = _ops.parentNamespace();
            if (StringUtil.isEmptyOrNull(parentAssetNs)) {
                parentAssetNs = ns;
            }
            w.add("collection", new String[] { "unique-name-index", "true" }, true);
            w.add("namespace", new String[] { "create", "false" }, parentAssetNs);
            if (!StringUtil.isEmptyOrNull(_ops.parentName())) {
                w.add("name", _ops.parentName());
            }
            ServiceRequest sr = new ServiceRequest(cxn, "asset.create", w.document(), 0);
            try {
                XmlDoc.Element result = sr.execute();
                // Written into the shared Options so that every later consume request attaches to
                // the new parent; pcreated marks it for cleanup.
                _ops.setParentId(result.longValue("id"));
                pcreated = true;
            } finally {
                sr.close();
            }
        }

        // Waiting after process makes sure every consumer call has finished before the result is
        // read or files are moved.
        process(_fsc, c, _ops, _fit);
        waitUntilAllConsumed();
        // Testing returns early with the NullConsumer total as skipped files, so no files are
        // moved and no parent is cleaned up.
        if (nc != null) {
            rstats.skippedFiles(nc.total());
            return rstats;
        }
        _fsc.moveFiles();

        // If we created a parent and nothing was imported then delete
        // the parent (if it has no members!)
        long nb = _fsc.totalConsumed();
        // Destroys only a parent created by this run, only when nothing was consumed, and
        // only-if-no-members protects a parent that gained members some other way.
        if (nb == 0 && pcreated) {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", _ops.parentId());
            w.add("only-if-no-members", "true");
            ServiceRequest sr = new ServiceRequest(cxn, "asset.destroy", w.document(), 0);
            try {
                sr.execute();
            } finally {
                sr.close();
            }
        }
        return rstats;
    }

    /**
     * Registers this object for counts, then opens a Task set with bytes of unknown total (-1) and
     * skipped starting at 0. endSet runs in finally so the set closes even when processing fails.
     */
    protected void process(FileSystemCompiler fsc, Consumer c, Options ops, FileIterator fit) throws Throwable {

        fsc.addListener(this);
        // Register units of work for transmitted bytes (total not known yet)
        // and for skipped files.

        List<UnitsOfWork> uows = new ArrayList<UnitsOfWork>();
        uows.add(new UnitsOfWork(FileImportConsumer.BYTES_UOW_NAME, -1));
        uows.add(new UnitsOfWork(FileImportConsumer.SKIPPED_UOW_NAME, 0));
        Task.beginSetOf(null, -1, uows);
        try {
            if (fit == null) {
                fsc.process(c, ops.abortOnLocalError(), ops.abortOnError());
            } else {
                fsc.process(fit, c, ops.abortOnLocalError(), ops.abortOnError());
            }
        } finally {
            Task.endSet();
        }
    }

    private void waitUntilAllConsumed() throws Throwable {

        _fsc.waitUntilAllConsumed();
    }

    /**
     * Stops the compiler, then aborts the consumer's in-flight requests, then waits for the
     * compiler to drain; all wait errors are swallowed.
     */
    public void terminate() {

        _fsc.terminate();
        _c.terminate();
        try {
            _fsc.waitUntilAllConsumed();
        } catch (Throwable e) {
            // We're obviously aborting.
            // Eat any/all exceptions.
        }
    }

    /*
     * FileSystemCompiler.Listener interface
     */

    @Override
    public void analyzing(Construct c, String path, long nbBytes) {
        // Ignore.
    }

    @Override
    public void waiting(Construct c, String path, long nbBytes) {
        // Ignore.
    }

    @Override
    public void consuming(Construct c, String path, long nbBytes) {
        // Ignore.
    }

    /**
     * Counts skip events only; path and size are not kept.
     */
    @Override
    public void skipped(Construct c, String path, long nbBytes) {
        _nbSkipped++;
    }

    public long skippedCount() {
        return _nbSkipped;
    }

    @Override
    public void transmitting(long nbBytes) {
        // Ignore.
    }

    @Override
    public void ignored(Construct c, String path) {
        // Counts ignored entries only; skippedCount and ignoredCount read these totals.
        _nbIgnored++;
    }

    public long ignoredCount() {
        return _nbIgnored;
    }

    @Override
    public void consumed(Construct c, String path, long nbBytes) {
        // Ignore.
    }

    @Override
    public void retryWait(Construct c, String path, Throwable t) {
        // Ignore.
    }

    @Override
    public void retry(Construct c, String path) {
        // Ignore.
    }
}
