/*
 * Base for a matching rule: subclasses decide in matches() whether objects from an iterator fit,
 * while this class holds the rule's export settings and the default process() that takes one
 * object and hands it to the compiler for consumption when the rule consumes. Settings such as
 * archive, related, rename, directory-path, folder-layout and metadata-download attributes start
 * null and are read by callers through the getters; include() runs optional filter constructs
 * against a single object.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;

import java.util.List;

public abstract class Construct {

    public static final String NULL_DISPLAY_NAME = "<unnamed>";

    /**
     * Sentinel for a rule that does not archive; archive() treats this or anything lower as off.
     */
    public static final int LEVEL_NOT_ARCHIVE = -1;

    /**
     * SKIP, RENAME and OVERWRITE serve as filenameCollisions values, whose default is RENAME; SKIP
     * (0) is also what archiveLevel() reports for a negative level.
     */
    public static final int SKIP = 0;

    public static final int RENAME = 1;

    public static final int OVERWRITE = 2;

    private String _name;

    /**
     * Three states: null means not a consumer, otherwise the value says whether it consumes; the
     * constructor sets false, so isConsumer() is true until setConsume(null).
     */
    private Boolean _consuming;

    private int _archiveLevel;

    private List<Construct> _filters;

    private ArchiveAttributes _archiveAttributes;

    private RelatedAttributes _relatedAttributes;

    private ConsumerService _svc;

    private RenameRules _renameRules;

    private DirectoryPathRules _directoryPathRules;

    private FolderLayoutAttributes _folderLayoutAttributes;

    private MetadataDownloadAttributes _metadataDownloadAttributes;

    private boolean _exportEmptyNamespaces;

    private int _filenameCollisions;

    public Construct(String name) {

        _name = name;
        _consuming = false;
        _archiveLevel = LEVEL_NOT_ARCHIVE;
        _filters = null;
        _svc = null;
        _archiveAttributes = null;
        _relatedAttributes = null;
        _renameRules = null;
        _directoryPathRules = null;
        _folderLayoutAttributes = null;
        _metadataDownloadAttributes = null;
        _exportEmptyNamespaces = false;
        _filenameCollisions = RENAME;
    }

    public String name() {

        return _name;
    }

    public String displayName() {

        if (name() == null) {
            return NULL_DISPLAY_NAME;
        }
        return name();
    }

    public void setName(String name) {

        _name = name;
    }

    public boolean isConsumer() {

        if (_consuming == null) {
            return false;
        }
        return true;
    }

    public boolean consume() {

        if (_consuming == null) {
            return false;
        }
        return _consuming;
    }

    public void setConsume(Boolean consuming) {

        _consuming = consuming;
    }

    public RenameRules renameRules() {

        return _renameRules;
    }

    public void setRenameRules(RenameRules renameRules) {

        _renameRules = renameRules;
    }

    public DirectoryPathRules directoryPathRules() {

        return _directoryPathRules;
    }

    public void setDirectoryPathRules(DirectoryPathRules directoryPathRules) {

        _directoryPathRules = directoryPathRules;
    }

    /**
     * Both archive flags read through ArchiveAttributes and are false when none is set, even
     * though ArchiveAttributes itself defaults expand to true.
     */
    public boolean expand() {

        if (_archiveAttributes == null) {
            return false;
        }
        return _archiveAttributes.expand();
    }

    public boolean includeAssetName() {

        if (_archiveAttributes == null) {
            return false;
        }
        return _archiveAttributes.includeAssetName();
    }

    /**
     * Example: the default level -1 gives false, while 0 or above gives true.
     */
    public boolean archive() {

        if (_archiveLevel <= Construct.LEVEL_NOT_ARCHIVE) {
            return false;
        }
        return true;
    }

    /**
     * Clamps negative levels to SKIP, so the default -1 reports 0 while archive() still reports
     * false.
     */
    public int archiveLevel() {

        if (_archiveLevel < 0) {
            return Construct.SKIP;
        }
        return _archiveLevel;
    }

    public void setArchiveLevel(int level) {

        _archiveLevel = level;
    }

    public FolderLayoutAttributes folderLayoutAttributes() {

        return _folderLayoutAttributes;
    }

    public void setFolderLayoutAttributes(FolderLayoutAttributes fla) {

        _folderLayoutAttributes = fla;
    }

    public ConsumerService service() {

        return _svc;
    }

    public void setService(ConsumerService svc) {

        _svc = svc;
    }

    public ArchiveAttributes archiveAttributes() {

        return _archiveAttributes;
    }

    public void setArchiveAttributes(ArchiveAttributes attr) {

        _archiveAttributes = attr;
    }

    public RelatedAttributes relatedAttributes() {

        return _relatedAttributes;
    }

    public void setRelatedAttributes(RelatedAttributes attr) {

        _relatedAttributes = attr;
    }

    public MetadataDownloadAttributes metadataDownloadAttributes() {

        return _metadataDownloadAttributes;
    }

    public void setMetadataDownloadAttributes(MetadataDownloadAttributes attr) {

        _metadataDownloadAttributes = attr;
    }

    public boolean exportEmptyNamespaces() {

        return _exportEmptyNamespaces;
    }

    public void setExportEmptyNamespaces(boolean exportEmptyNamespaces) {

        _exportEmptyNamespaces = exportEmptyNamespaces;
    }

    public int filenameCollisions() {

        return _filenameCollisions;
    }

    public void setFilenameCollisions(int filenameCollisions) {

        _filenameCollisions = filenameCollisions;
    }

    /**
     * No filters means every object is included. Otherwise the object is wrapped once in a
     * SingleAssetRefIterator shared by all filters, and the first filter that matches includes it;
     * if none matches it is excluded.
     */
    public boolean include(ObjectRefCompiler compiler, ObjectRef asset) throws Throwable {

        if (_filters == null) {
            return true;
        }
        SingleAssetRefIterator ait = new SingleAssetRefIterator(asset);
        for (int i = 0; i < _filters.size(); i++) {
            Construct c = _filters.get(i);
            if (c.matches(compiler, ait)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean matches(ObjectRefCompiler compiler, ObjectRefIterator ait) throws Throwable;

    /**
     * Takes exactly one object; returns false only when the iterator is exhausted, and true after
     * consuming or, for a non-consuming rule, after simply passing over the object.
     */
    public boolean process(ObjectRefCompiler compiler, ObjectRefIterator ait, Consumer consumer, boolean abortOnError,
            boolean abortOnLocalError) throws Throwable {

        ObjectRef asset = ait.next();
        if (asset == null) {
            return false;
        }
        if (consume()) {
            Attributes attrs = new Attributes();
            compiler.consume(this, asset, consumer, attrs, abortOnError, abortOnLocalError);
        }
        return true;
    }

    /**
     * Variant that advances this iterator but consumes with the settings of the given construct c,
     * returning true regardless of whether c consumes.
     */
    public boolean process(ObjectRefCompiler compiler, ObjectRefIterator ait, Consumer consumer, boolean abortOnError,
            boolean abortOnLocalError, Construct c) throws Throwable {

        ObjectRef asset = ait.next();
        if (c.consume()) {
            Attributes attrs = new Attributes();
            compiler.consume(c, asset, consumer, attrs, abortOnError, abortOnLocalError);
        }
        return true;
    }
}
