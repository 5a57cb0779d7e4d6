/*
 * Describes the zip format, with two extensions, three MIME types and one optional
 * compression-level parameter, and builds ArchiveZipInput readers and ArchiveZipOutput writers.
 * createOutput validates any supplied parameter set, substitutes defaultParameterValues when none
 * is given, and lets a non-zero level argument override the parameter. The format reports random
 * read access but not random write access.
 */
package arc.archive.types.zip;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;
import arc.archive.ArchiveZipInput;
import arc.archive.ArchiveZipOutput;
import arc.dtype.IntegerType;
import arc.mime.MimeType;
import arc.parameter.ParameterDefinition;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

public class ZipArchiveFactory implements ArchiveFactory {

    public static final String[] EXTENSIONS = new String[] { "zip", "zear" };

    public static final String[] TYPES = new String[] { "application/zip", "application/x-zip-compressed",
            "application/x-zip" };

    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];

    public static final String DEFAULT_TYPE = TYPES[0];

    private ParameterSetDefinition _parameterSet;

    @Override
    public String[] extensions() {
        return EXTENSIONS;
    }

    @Override
    public String[] types() {
        return TYPES;
    }

    public ZipArchiveFactory() {

        _parameterSet = new ParameterSetDefinition();
        // The sole parameter definition; createOutput validates caller sets against it.
        ParameterDefinition defn = new ParameterDefinition(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME,
                new IntegerType(0, 9, 10), "Compression level. 0 is for no compression and 9 is the maximum", false);
        _parameterSet.add(defn);

    }

    @Override
    public ArchiveInput createInput(LongInputStream src, MimeType mtype, int access) throws Throwable {
        return new ArchiveZipInput(src, access);
    }

    @Override
    public ArchiveOutput createOutput(OutputStream os, MimeType mtype, int compressionLevel, String categories,
            ParameterSet ps) throws Throwable {
        // Defaults replace a missing set, and their level "0" keeps the final level at 0.
        if (ps == null) {
            ps = new ParameterSet(defaultParameterValues());
        } else {
            ParameterSetDefinition.validate(_parameterSet, ps);
        }
        int level = compressionLevel;
        // The argument takes priority unless it is 0. Example: argument 0 with parameter 5 gives
        // 5, while argument 7 gives 7 regardless of the parameter.
        if (level == 0) {
            // Yields -1 when the parameter is absent, and the check below treats that as no
            // override.
            int ps_level = ps.intValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, -1);
            if (ps_level > -1) {
                level = ps_level;
            }
        }
        return new ArchiveZipOutput(os, level);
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
        return "ZIP archive format";
    }

    @Override
    public String name() {
        return "zip";
    }

    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        // The default value is "0", so with no set the level read in createOutput is 0.
        Vector<ParameterValue> values = new Vector<ParameterValue>();
        values.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, "0"));
        return values;
    }

}
