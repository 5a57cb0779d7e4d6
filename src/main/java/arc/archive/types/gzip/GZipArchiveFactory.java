/*
 * Describes the gz format with one extension, one MIME type and no parameters, and builds input
 * and output directly on ArchiveGZipInput and ArchiveGZipOutput. createOutput passes on only the
 * stream and ignores the MIME type, compression level, categories and parameter set.
 */
package arc.archive.types.gzip;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveGZipInput;
import arc.archive.ArchiveGZipOutput;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.mime.MimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;

public class GZipArchiveFactory implements ArchiveFactory {

    public static final String[] EXTENSIONS = new String[] { "gz" };

    public static final String[] TYPES = new String[] { "application/x-gzip" };

    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];

    public static final String DEFAULT_TYPE = TYPES[0];

    private ParameterSetDefinition _parameterSet;

    public GZipArchiveFactory() {
        // Left empty, so parameters() reports no options for this format.
        _parameterSet = new ParameterSetDefinition();
    }

    @Override
    public String[] extensions() {
        return EXTENSIONS;
    }

    @Override
    public String[] types() {
        return TYPES;
    }

    @Override
    public ArchiveInput createInput(LongInputStream src, MimeType mtype, int access) throws Throwable {
        return new ArchiveGZipInput(src, access);
    }

    @Override
    public ArchiveOutput createOutput(OutputStream os, MimeType mtype, int compressionLevel, String categories,
            ParameterSet ps) throws Throwable {
        // No parameter validation happens here because neither the level nor the set is passed on,
        // so a non-zero compressionLevel has no effect at this call.
        return new ArchiveGZipOutput(os);
    }

    @Override
    public boolean randomReadAccess() {
        return true;
    }

    @Override
    public boolean randomWriteAccess() {
        return false;
    }

    @Override
    public ParameterSetDefinition parameters() {
        return _parameterSet;
    }

    @Override
    public String description() {
        return "GZIP archive format";
    }

    @Override
    public String name() {
        return "gzip";
    }

    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        // Callers get null here, not an empty collection, as the default set.
        return null;
    }

}
