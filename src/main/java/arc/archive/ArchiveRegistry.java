package arc.archive;

import arc.archive.iso.ISOImageArchiveFactory;
import arc.archive.tar.CompressedTarArchiveFactory;
import arc.archive.tar.TarArchiveFactory;
import arc.archive.types.aar.AARArchiveFactory;
import arc.archive.types.gzip.GZipArchiveFactory;
import arc.archive.types.jar.JarArchiveFactory;
import arc.archive.types.zip.ZipArchiveFactory;
import arc.mime.MimeType;
import arc.mime.MimeTypeFactory;
import arc.mime.NamedMimeType;
import arc.parameter.ParameterSet;
import arc.streams.LongFileInputStream;
import arc.streams.LongInputStream;
import arc.utils.FileUtil;
import arc.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Registry of Archive classes.
 * 
 *
 */
public class ArchiveRegistry {

    public static String COMPRESSION_LEVEL_PARAMETER_NAME = "compression-level";

    
    /**
     * Extends Throwable directly, so a catch of Exception does not catch it.
     */
    public static final class ExNotAnArchive extends java.lang.Throwable {
        /**
         * Lists the distinct types of every registered factory, separated by ", ", or "" when none
         * are registered.
         */
        private static String typeNames() {
            String names = null;
            List<MimeType> supportedTypes = ArchiveRegistry.supportedMimeTypes();
            for (int i = 0; i < supportedTypes.size(); i++) {
                if (names == null) {
                    names = supportedTypes.get(i).name();
                } else {
                    names = names + ", " + supportedTypes.get(i).name();
                }
            }
            if (names == null) {
                return "";
            }
            return names;
        }

        public ExNotAnArchive(String type) {
            super("Cannot read MIME type " + type
                    + " as an archive. Expected one of ["  + typeNames() + "]");
        }
    }

    // Keep track of known types:
    private static List<ArchiveFactory> _factories = new Vector<ArchiveFactory>();

    // Every user of the registry finds the supported formats.
    static {
        add(new AARArchiveFactory());
        add(new JarArchiveFactory());
        add(new CompressedTarArchiveFactory());
        add(new TarArchiveFactory());
        add(new ZipArchiveFactory());
        add(new GZipArchiveFactory());
        add(new ISOImageArchiveFactory());
    }

    /**
     * Add a potential archive service
     * 
     * @param f
     *            The factory.
     */
    public static void add(ArchiveFactory f) {
        _factories.add(f);
    }

    /**
     * Return the collection of the archive factories that have been
     * registered.
     * 
     * @return The collection of the registered archive factories
     */
    public static Collection<ArchiveFactory> factories() {
        // Returns the live registry list rather than a copy.
        return _factories;
    }

    /**
     * List the names of plugins
     * 
     * @return The names of the archive factory plugins.
     */
    public static String[] listFactoryNames() {
        String[] names = new String[_factories.size()];
        for (int i = 0; i < _factories.size(); i++) {
            names[i] = _factories.get(i).name();
        }
        return names;
    }

    /**
     * Get the factory for the given mime type.
     * 
     * @param mt
     *            The MIME type to find the factory for.
     * @return The factory
     */
    public static ArchiveFactory factoryForMimeType(MimeType mt) {
        if (mt == null) {
            return null;
        }
        for (int i = 0; i < _factories.size(); i++) {
            ArchiveFactory af = _factories.get(i);
            String[] types = af.types();
            if (types != null) {
                for (int j = 0; j < types.length; j++) {
                    // Compared exactly and with case, against the MIME type's name.
                    if (types[j].equals(mt.name())) {
                        return af;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the factory with the given name (case-insensitive).
     * 
     * @param name
     *            The name of the factory.
     * @return The factory or null if it does not exist.
     */
    public static ArchiveFactory factoryForName(String name) {
        // A name without a value never matches.
        if (StringUtil.hasValue(name)) {
            for (int i = 0; i < _factories.size(); i++) {
                ArchiveFactory af = _factories.get(i);
                String fname = af.name();
                if (fname.equalsIgnoreCase(name)) {
                    return af;
                }
            }
        }
        return null;
    }

    /**
     * Get the factory for the given extension.
     * 
     * @param ext
     *            The extension
     * @return The factory
     */
    public static ArchiveFactory factoryForExtension(String ext) {
        if (StringUtil.hasValue(ext)) {
            for (int i = 0; i < _factories.size(); i++) {
                ArchiveFactory af = _factories.get(i);
                String[] exts = af.extensions();
                // ISO images are only written, so an extension never opens one.
                if (exts != null && !(af instanceof ISOImageArchiveFactory)) {
                    for (int j = 0; j < exts.length; j++) {
                        // Compared with case, while typeOf() compares extensions ignoring case.
                        if (exts[j].equals(ext)) {
                            return af;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return a collection of all of the supported MIME types.
     * 
     * @return The collection of supported types.
     */
    public static List<MimeType> supportedMimeTypes() {
        Vector<MimeType> mts = new Vector<MimeType>();
        for (int i = 0; i < _factories.size(); i++) {
            String[] ts = _factories.get(i).types();
            if (ts != null) {
                for (int j = 0; j < ts.length; j++) {
                    MimeType mt = new NamedMimeType(ts[j]);
                    // Duplicates are dropped by MimeType equality, so a type listed by two
                    // factories appears once.
                    if (!mts.contains(mt)) {
                        mts.add(mt);
                    }
                }
            }
        }
        return mts;
    }

    /**
     * Is the given mime type an archive?
     * 
     * @param mtype
     *            The MIME type to test.
     * @return True is the type is an archive type, false otherwise.
     */
    public static boolean isAnArchive(String mtype) {
        if (mtype == null) {
            return false;
        }
        return isAnArchive(new NamedMimeType(mtype));
    }

    /**
     * Is the given mime type an archive?
     * 
     * @param mtype
     *            The MIME type to test.
     * @return True is the type is an archive type, false otherwise.
     */
    public static boolean isAnArchive(MimeType mtype) {
        // ISO images are only written, not opened as an archive.
        if (factoryForMimeType(mtype) == null || factoryForMimeType(mtype) instanceof ISOImageArchiveFactory) {
            return false;
        }
        return true;
    }

    /**
     * Test whether the given extension is associated with an archive type.
     * 
     * @param ext
     *            The extension.
     * @return True if there is an associated archive, false otherwise.
     */
    public static boolean isAnArchiveExtension(String ext) {
        if (factoryForExtension(ext) == null) {
            return false;
        }
        return true;
    }

    /**
     * Is the given file an archive?
     * 
     * @param f
     *            The file to test.
     * @return True is the file is an archive, false otherwise.
     * @throws Throwable
     */
    public static boolean isAnArchive(File f) throws Throwable {
        return isAnArchiveExtension(FileUtil.extension(f.getName()));
    }

    /**
     * Create a MIME type for the given file based on its extension if it is
     * an archive.
     * 
     * @param f
     *            The file to test.
     * @return The MIME type.
     * @throws Throwable
     */
    public static MimeType typeOf(File f) throws Throwable {
        // Anything that is not a regular file, whether a directory or a missing path, is reported
        // as content/unknown.
        if (!f.isFile()) {
            return MimeTypeFactory.autoCreate("content/unknown");
        }
        // Lowercased before the extension check, so "A.ZIP" and "a.zip" give the same result.
        String path = f.getName().toLowerCase();
        return typeOf(path);
    }

    /**
     * Create a MIME type for the given file based on its extension if it is
     * an archive.
     * 
     * @param path
     *            The path to the file to test.
     * @return The MIME type.
     * @throws Throwable
     */
    public static MimeType typeOf(String path) throws Throwable {
        List<String> pexts = FileUtil.extensions(path);
        if (pexts == null) {
            return MimeTypeFactory.autoCreate("content/unknown");
        }
        // The longest known extension wins, so "data.tar.gz" is a tar.gz, not a gzip.
        for (String ext : pexts) {
            for (ArchiveFactory af : _factories) {
                String[] exts = af.extensions();
                if (exts != null) {
                    for (int j = 0; j < exts.length; j++) {
                        if (ext.equalsIgnoreCase(exts[j])) {
                            String[] types = af.types();
                            if (types != null && types.length > 0) {
                                // A factory's first listed type is taken as its main type.
                                return new NamedMimeType(types[0]);
                            }
                        }
                    }
                }
            }
        }
        // An extension that no factory claims gives content/unknown instead of null.
        return MimeTypeFactory.autoCreate("content/unknown");
    }

    /**
     * Create an ArchiveInput for the given stream with sequential access.
     * 
     * @param src
     *            An input stream for the archive data.
     * @param mtype
     *            The MIME type to match.
     * @return The ArchiveInput
     * @throws Throwable
     *             If the stream is null or no archive is available to
     *             support it.
     */
    public static ArchiveInput createInput(LongInputStream src,
            MimeType mtype) throws Throwable {
        return createInput(src, mtype, ArchiveInput.ACCESS_SEQUENTIAL);
    }

    /**
     * Create an ArchiveInput for the given stream with given access.
     * 
     * @param src
     *            An input stream for the archive data.
     * @param mtype
     *            The MIME type to match.
     * @return The ArchiveInput
     * @throws Throwable
     *             If the stream is null or no archive is available to
     *             support it.
     */
    public static ArchiveInput createInput(LongInputStream src,
            MimeType mtype, int access) throws Throwable {
        if (src == null) {
            // An Error rather than an Exception, so a catch of Exception does not catch a null
            // source.
            throw new AssertionError("Archive input stream (type=" + mtype
                    + ") is null. Cannot create input");
        }
        ArchiveFactory factory = factoryForMimeType(mtype);
        if (factory != null) {
            return factory.createInput(src, mtype, access);
        }
        throw new Exception("The archive type '" + mtype.name()
                + "' is not supported)");
    }

    /**
     * Create an ArchiveInput for the given extension.
     * 
     * @param src
     *            An input stream for the archive data.
     * @param ext
     *            The extension of the file to test.
     * @return The ArchiveInput
     * @throws Throwable
     *             If no archive is available to support it.
     */
    public static ArchiveInput createInputForExtension(
            LongInputStream src, String ext, int access) throws Throwable {
        ArchiveFactory factory = factoryForExtension(ext);
        if (factory == null) {
            throw new Exception("The file (extension " + ext
                    + ") is not a recognised archive type");
        }
        MimeType mt = null;
        String[] types = factory.types();
        // A factory with no types is given a null MIME type.
        if (types != null && types.length > 0) {
            mt = new NamedMimeType(types[0]);
        }
        return factory.createInput(src, mt, access);
    }

    /**
     * Return the extension for the archive type.
     * 
     * @param mtype
     *            Get the extensions for the archive of MIME type.
     * @return The extension (e.g. jar, aar, zip).
     * @throws Throwable
     */
    public static String extensionFor(MimeType mtype) throws Throwable {
        ArchiveFactory factory = factoryForMimeType(mtype);
        if (factory == null) {
            throw new Exception("The archive type '" + mtype.name()
                    + "' is not supported)");
        }
        String[] exts = factory.extensions();
        if (exts == null) {
            return null;
        }
        return exts[0];
    }

    /**
     * Create an ArchiveInput for the given File.
     * 
     * @param f
     *            The File in question
     * @return The ArchiveInput
     * @throws Throwable
     *             If no archive is available to support it.
     */
    public static ArchiveInput createInput(File f) throws Throwable {
        return createInput(f, null);
    }

    /**
     * Create an ArchiveInput for the given File and MIME type. If the MIME
     * type is null, it is determined from the file extension.
     * 
     * @param f
     *            The File in question
     * @param mtype
     *            The MIME type to match.
     * @return The ArchiveInput
     * @throws Throwable
     *             If no archive is available to support it.
     */
    public static ArchiveInput createInput(File f, MimeType mtype)
            throws Throwable {
        String ext = null;
        ArchiveFactory af;
        if (mtype != null) {
            af = factoryForMimeType(mtype);
            if (af == null) {
                throw new Exception("The archive type '" + mtype.name()
                        + "' is not supported");
            }
        } else {
            List<String> exts = FileUtil.extensions(f.getName());
            if (exts == null) {
                throw new Exception(
                        "Cannot determine type of archive for file "
                                + FileUtil.convertToUnixPath(f));
            }
            // The longest known extension wins, so "data.tar.gz" is looked up as "tar.gz" first.
            af = null;
            for (int i = 0; af == null && i < exts.size(); i++) {
                ext = exts.get(i);
                af = factoryForExtension(ext);
            }
            if (af == null) {
                throw new Exception("The archive for extension '" + ext
                        + "' is not supported");
            }
            mtype = new NamedMimeType(af.types()[0]);
        }
        // The access value comes from the factory's randomReadAccess() flag.
        int access = af.randomReadAccess() ? ArchiveInput.ACCESS_RANDOM : ArchiveInput.ACCESS_SEQUENTIAL;
        return af.createInput(new LongFileInputStream(f), mtype, access);
    }

    /**
     * Create an ArchiveOutput that will write to the given file.
     * 
     * @param of
     *            The output file
     * @param mimeType
     *            The MIME type to construct. Must be one explicitly supported
     *            by the available ArchiveOutput plugins.
     * @param level
     *            The compression level to use.
     * @param ps
     *            Additional implementation-specific parameters for the file.
     * @return An ArchiveOutput.
     * @throws Throwable
     *             If no implementation exists for the given MIME-type.
     */
    public static ArchiveOutput createOutput(File of, String mimeType,
            int level, ParameterSet ps) throws Throwable {
        // The MIME type is checked before the file is opened, so an unsupported type does not
        // create or truncate the file.
        MimeType type = new NamedMimeType(mimeType);
        ArchiveFactory af = factoryForMimeType(type);
        if (af == null) {
            throw new ExNotAnArchive(mimeType);
        }
        // The caller owns the returned output, and closing it is what finishes the file.
        FileOutputStream os = new FileOutputStream(of);
        return af.createOutput(os, type, level, null, ps);
    }

    /**
     * Create an ArchiveOutput that will write to an existing OutputStream.
     * 
     * @param os
     *            The output stream. This OutputStream should not be altered
     *            during the use of the returned Archive Output stream, save
     *            for calling ArchiveOutput.stream() for the purpose of
     *            writing content and closing at the end.
     * @param mimeType
     *            The MIME type to construct. Must be one explicitly supported
     *            by the available ArchiveOutput plugins.
     * @param level
     *            The compression level to use.
     * @param ps
     *            Additional implementation-specific parameters for the file.
     * @return An ArchiveOutput.
     * @throws Throwable
     *             If no implementation exists for the given MIME-type.
     */
    public static ArchiveOutput createOutput(OutputStream os,
            String mimeType, int level, ParameterSet ps) throws Throwable {
        MimeType type = new NamedMimeType(mimeType);
        ArchiveFactory af = factoryForMimeType(type);
        if (af == null) {
            throw new ExNotAnArchive(mimeType);
        }
        return af.createOutput(os, type, level, null, ps);
    }
}
