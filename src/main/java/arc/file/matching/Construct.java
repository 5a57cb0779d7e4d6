/*
 * Serves as the abstract base for a file-matching rule: subclasses decide in matches whether a
 * file fits, and process then handles the iterator's next file. process may first unpack the file
 * as an archive and add the extracted directory back to the same iterator. It then either builds
 * Attributes from the construct's metadata and calls the compiler's consume, or calls dontConsume
 * and reports progress. Helpers for moving, extraction and by-reference handling are nullable
 * fields. The methods that use them directly need the matching check (shouldMoveFile,
 * shouldExtractArchive) to have found a helper first.
 */
package arc.file.matching;

import arc.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public abstract class Construct {

    public static final String NULL_DISPLAY_NAME = "<unnamed>";
    /**
     * Marks a construct that produces no archive; archive() is true only for levels above it.
     */
    public static final int LEVEL_NOT_ARCHIVE = -1;

    private String _name;
    private String _logicalType;
    private String _encapsulationType;

    private boolean _mandatory;
    /**
     * These are Boolean so null can mean unset: a null _consuming reads as false, and a null
     * _consumingContent reads as true.
     */
    private Boolean _consumingContent;
    private Boolean _consuming;

    private int _archiveLevel;
    private ArchiveFormat _archiveFormat;
    private int _maxArchivePathDepth;

    private List<Construct> _filters;

    private ArchiveAttributes _archiveAttributes;

    private ConstructMetadata _metadata;
    private ConsumerService _svc;
    private ConstructFileMove _fileMove;
    private ConstructExtractArchive _extractArchive;
    private ConstructFileAsReference _fileAsReference;

    private boolean _importEmptyDirectories;

    /**
     * Because _consuming starts as false rather than null, isConsumer() is true for a new
     * construct until setConsume(null) is called.
     */
    public Construct(String name) {
        _name = name;
        _logicalType = null;
        _encapsulationType = null;
        _mandatory = true;

        _consuming = false;
        _consumingContent = true;

        _archiveLevel = LEVEL_NOT_ARCHIVE;
        _archiveFormat = ArchiveFormat.AAR;
        _maxArchivePathDepth = Integer.MAX_VALUE;

        _filters = null;
        _metadata = null;
        _svc = null;
        _archiveAttributes = null;
        _extractArchive = null;
        _fileMove = null;
        _fileAsReference = null;

        _importEmptyDirectories = false;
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

    /**
     * Reports whether a consuming value was set at all, not what it is; it returns false only
     * after setConsume(null).
     */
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
        return _consuming.booleanValue();
    }


    public void setConsume(Boolean consuming) {
        _consuming = consuming;
    }

    public boolean consumeContent() {
        if (_consumingContent == null) {
            return true;
        }
        return _consumingContent.booleanValue();
    }

    public void setConsumeContent(Boolean consuming) {
        _consumingContent = consuming;
    }
    
    public boolean hasConstructMetadata() {
        return (_metadata != null);
    }

    public ConstructMetadata metadata() {
        return _metadata;
    }

    public void setMetadata(ConstructMetadata cm) {
        _metadata = cm;
    }

    public boolean shouldMoveFile() {

        if (_fileMove != null && _fileMove.valid()) {
            return true;
        }
        return false;
    }

    /**
     * Needs a move helper to have been set, which shouldMoveFile reports; without one the call
     * throws NullPointerException.
     */
    public List<FileMoveInstruction> getFilesForMovement(File root, List<File> files) throws Throwable {
        return _fileMove.getFilesForMovement(root, files);
    }

    public void moveFiles(File root, List<File> files) throws Throwable {
        _fileMove.moveFiles(root, files);
    }

    public void setFileMove(ConstructFileMove fm) {
        _fileMove = fm;
    }

    /**
     * reset drops the archive type detected for the previous file, so detection runs again from
     * this file's own extensions.
     */
    public boolean shouldExtractArchive(File f) throws Throwable {
        if (_extractArchive != null) {
            _extractArchive.reset();
            if (_extractArchive.valid(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs an extraction helper; shouldExtractArchive reports whether one is set and accepts the
     * file.
     */
    public File extractArchive(File root, File archive) throws Throwable {
        return _extractArchive.extractArchive(root, archive);
    }

    public void setExtractArchive(ConstructExtractArchive ea) {
        _extractArchive = ea;
    }

    public boolean fileAsReference() {
        if (_fileAsReference != null && _fileAsReference.valid() && _fileAsReference.asReference()) {
            return true;
        }
        return false;
    }

    public void setFileAsReference(ConstructFileAsReference asRef) {
        _fileAsReference = asRef;
    }

    /**
     * Example: level -1 gives false, while 0 or any higher level gives true.
     */
    public boolean archive() {
        if (_archiveLevel <= LEVEL_NOT_ARCHIVE) {
            return false;
        }
        return true;
    }

    /**
     * Negative levels read as 0, so a non-archive construct also reports 0; use archive() to tell
     * the two apart.
     */
    public int archiveLevel() {
        if (_archiveLevel < 0) {
            return 0;
        }
        return _archiveLevel;
    }

    public void setArchiveLevel(int level) {
        _archiveLevel = level;
    }

    public ArchiveFormat archiveFormat() {
        return _archiveFormat;
    }

    public void setArchiveFormat(ArchiveFormat format) {
        _archiveFormat = format;
    }

    public int maxArchivePathDepth() {
        return _maxArchivePathDepth;
    }

    public void setArchiveMaxPathDepth(int depth) {
        _maxArchivePathDepth = depth;
    }

    public String logicalType() {
        return _logicalType;
    }

    public void setLogicalType(String type) {
        _logicalType = type;
    }

    public String encapsulationType() {
        return _encapsulationType;
    }

    public void setEncapsulationType(String type) {
        _encapsulationType = type;
    }

    public boolean mandatory() {
        return _mandatory;
    }

    public void setMandatory(boolean mandatory) {
        _mandatory = mandatory;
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

    public void setFilters(List<Construct> filters) {
        _filters = filters;
    }

    public boolean importEmptyDirectories() {

        return _importEmptyDirectories;
    }

    public void setImportEmptyDirectories(boolean importEmptyDirectories) {

        _importEmptyDirectories = importEmptyDirectories;
    }

    /**
     * An unreadable file is excluded, but a symbolic link skips the readability check when the
     * compiler does not follow symlinks. With no filters every remaining file is included.
     * Otherwise the file is included as soon as any one filter construct matches it.
     */
    public boolean include(FileSystemCompiler compiler, File file) throws Throwable {
        if ((!Files.isSymbolicLink(file.toPath()) || compiler.followSymlinks()) && !file.canRead()) {
            return false;
        }

        if (_filters == null) {
            return true;
        }

        // A single-file iterator makes each filter judge only this file, not the rest of the
        // compiler's sequence.
        SingleFileIterator fit = new SingleFileIterator(file);
        for (int i = 0; i < _filters.size(); i++) {
            Construct c = _filters.get(i);
            if (c.matches(compiler, fit)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable;

    /**
     * Returns true on every path, so failures surface only as exceptions. Extraction comes before
     * consuming, so the extracted directory is already added to the iterator when this file is
     * handed on.
     */
    public boolean process(FileSystemCompiler compiler, FileIterator fit, Consumer consumer, boolean abortOnError, boolean abortOnLocalError) throws Throwable {

        File file = fit.next();

        if (shouldExtractArchive(file)) {
            File extractedDirectory = extractArchive(compiler.rootDirectory(), file);
            if (extractedDirectory != null) {
                fit.addFile(extractedDirectory);
            }
        }

        // A fresh Attributes per file keeps values set by metadata processing for one file out of
        // the next.
        if (consume()) {
            Attributes attrs = new Attributes();
            setMetadataAttributes(this, file, attrs);
            compiler.consume(this, FileUtil.convertToUnixPath(file), file, consumer, attrs, abortOnError, abortOnLocalError);
        } else {
            compiler.dontConsume(this, FileUtil.convertToUnixPath(file), file, consumer, abortOnError, abortOnLocalError);

            // Progress is reported on the non-consuming path only, and only when the compiler has
            // a handler.
            if (compiler.progressHandler() != null) {
                compiler.progressHandler().completed(0L, 1L, 0L);
            }
        }
        return true;
    }

    /**
     * Does nothing when no metadata is configured. Any failure in processMetadata is rethrown as a
     * ConstructMetadataException that carries the file.
     */
    public static void setMetadataAttributes(Construct c, File file, Attributes attrs) throws Throwable {

        ConstructMetadata cm = c.metadata();
        if (cm == null) {
            return;
        }
        try {
            cm.processMetadata(file, attrs);

        } catch (Throwable t) {

            throw new ConstructMetadata.ConstructMetadataException(file, t);
        }
    }
}
