/*
 * Detects from its name extensions whether a file is an archive, and unpacks it into a directory
 * beside it. valid caches the detected MIME type and extension in fields that extractArchive then
 * reads to trim the name and open the archive. reset must therefore run before each new file, and
 * one instance keeps this state between calls. The target folder name comes from the stripped file
 * name, a fixed value or a function of the file's name and parent. An existing folder is skipped,
 * overwritten or rejected depending on the flags.
 */
package arc.file.matching;

import arc.archive.ArchiveExtractor;
import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveRegistry;
import arc.function.Function;
import arc.function.GlobalFunctionRegistry;
import arc.function.VariableScope;
import arc.function.parser.FunctionCompiler;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.CollectionUtil;
import arc.utils.FileUtil;
import arc.utils.StringUtil;

import java.io.File;
import java.util.List;

public class ConstructExtractArchive {

    public enum NameType {
        FILENAME, LITERAL, FUNCTION
    }

    /**
     * Selects how the target directory name is chosen; _directoryNameValue holds the literal name
     * or the function source.
     */
    public NameType _directoryNameType = NameType.FILENAME;

    public String _directoryNameValue = null;

    public boolean _includeTopDirectory;

    public boolean _makeEmptyDirectories;

    public boolean _overwrite;

    public boolean _ignoreExisting;

    private MimeType _archiveMime;
    private String _archiveExtension;

    public ConstructExtractArchive(boolean overwrite, boolean ignoreExisting, boolean includeTopDirectory, boolean makeEmptyDirectories, NameType nameType, String nameValue) {

        _includeTopDirectory = includeTopDirectory;
        _makeEmptyDirectories = makeEmptyDirectories;
        _overwrite = overwrite;
        _ignoreExisting = ignoreExisting;

        _directoryNameType = nameType;
        _directoryNameValue = nameValue;

        String mime = null;
        _archiveMime = null;
        if (StringUtil.hasValue(mime)) {
            _archiveMime = new NamedMimeType(mime);
        }

        _archiveExtension = null;
    }

    /**
     * Must run between files, because valid returns true at once whenever a MIME type is already
     * cached.
     */
    public void reset() {
        _archiveMime = null;
        _archiveExtension = null;
    }

    /**
     * When no type is cached, each extension is tried in the order FileUtil.extensions returns
     * them. The first one the archive registry knows wins, and that factory's first listed type
     * becomes the MIME type.
     */
    public boolean valid(File file) throws Throwable {
        if (_archiveMime != null) {
            return true;
        }

        // If we don't have a mime type, work out our archive type from the file name
        List<String> exts = FileUtil.extensions(file.getName());
        if (CollectionUtil.isEmpty(exts)) {
            return false;
        }

        // Check every extension, as the file could be e.g. a .tar.gz
        for (String ext : exts) {
            ArchiveFactory af = ArchiveRegistry.factoryForExtension(ext);
            if (af != null) {
                _archiveMime = new NamedMimeType(af.types()[0]);
                _archiveExtension = ext;
                break;
            }
        }
        return (_archiveMime != null);
    }

    /**
     * Returns the directory extracted into, or null when the file is null, is not an archive, or
     * the target exists and _ignoreExisting is set.
     */
    public File extractArchive(File root, File file) throws Throwable {

        reset();
        if ((file == null) || !valid(file)) {
            return null;
        }

        String name = file.getName();
        String nameWithoutExtension = null;
        // The detected extension and its dot are cut from the end: for "data.tar.gz" with detected
        // extension "gz", 11 - 3 leaves "data.tar".
        if (StringUtil.hasValue(_archiveExtension)   ) {
            nameWithoutExtension =  name.substring(0, name.length() - (_archiveExtension.length()+1)   );
        } else {
            nameWithoutExtension = FileUtil.nameWithoutExtension(name);
        }

        String finalDirectory = null;
        if (_directoryNameType == NameType.FILENAME) {
            finalDirectory = nameWithoutExtension;
        } else if (_directoryNameType == NameType.LITERAL) {
            finalDirectory = _directoryNameValue;
        } else if (_directoryNameType == NameType.FUNCTION) {
            File parent = file.getParentFile();
            // path is only the parent folder's own name, not its full path, and "/" is used when
            // the file has no parent.
            String path = (parent == null ? "/" : parent.getName());

            Function f = FunctionCompiler.parse(_directoryNameValue, GlobalFunctionRegistry.registry());

            VariableScope vs = new VariableScope();

            vs.define("filename", name);
            vs.define("name", nameWithoutExtension);
            vs.define("path", path);

            // setScope returns the previous scope, and finally restores it so the variables
            // defined here do not remain visible after this call.
            VariableScope ps = VariableScope.setScope(vs);
            try {
                // An empty result is only logged. The empty name then resolves to the archive's
                // own parent directory, which already exists, so the existing-directory rules
                // below decide what happens.
                finalDirectory = f.execute().toString();
                if (StringUtil.isEmptyOrNull(finalDirectory)) {
                    System.out.println("ConstructExtractArchive: No directory name returned from function [" + _directoryNameValue + "], with input [name=" + name + ",path=" + path + "]");
                }
            } catch (Throwable t) {
                System.out.println("ConstructExtractArchive: Error processing function [" + _directoryNameValue + "], with input [name=" + name + ",path=" + path + "]");
                throw new Exception("ConstructExtractArchive: Error processing function [" + _directoryNameValue + "], with input [name=" + name + ",path=" + path + "]", t);
            } finally {
                VariableScope.setScope(ps);
            }
        }

        // If the function returned nothing, finalDirectory may be empty. A
        // leading "/" is removed so the target stays under the archive's parent directory.
        String subDirectory = finalDirectory;
        // Example: a function result "/out" becomes "out", placed under the archive's parent
        // directory.
        if (subDirectory.startsWith("/")) {
            subDirectory = subDirectory.substring(1);
        }

        // Make the target directory
        File parentDirectory = file.getParentFile();

        File directory = new File( parentDirectory, subDirectory);
        // A missing target is created with its parents. An existing one returns null when ignoring
        // existing targets, throws when overwrite is off, and otherwise is extracted into.
        if (!directory.exists()) {
            FileUtil.makeDirectoryAndParents(directory);
        } else {
            if (_ignoreExisting) {

                return null;
            } else if (!_overwrite) {
                throw new Exception("Unable to extract archive '" + name + "'. Target directory already exists ('" + FileUtil.convertToUnixPath(directory) + "')");
            }
        }

        // Open the archive
        ArchiveInput ai = ArchiveRegistry.createInput(file, _archiveMime);

        ArchiveExtractor.extract(ai, directory, _includeTopDirectory, _makeEmptyDirectories, _overwrite, false, null, true);

        // Clears the cached type so that the next file is detected from scratch.
        reset();

        return directory;
    }
}
