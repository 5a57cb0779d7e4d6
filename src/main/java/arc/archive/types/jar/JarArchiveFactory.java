/*
 * Describes the jar format, which accepts three MIME types and one extension, and builds
 * ArchiveJarInput readers and ArchiveJarOutput writers. Its single optional compression-level
 * parameter is validated and merged with the explicit level in createOutput, and
 * defaultParameterValues supplies a set when none is given. The format reports neither random read
 * access nor random write access.
 */
package arc.archive.types.jar;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveJarInput;
import arc.archive.ArchiveJarOutput;
import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;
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

public class JarArchiveFactory implements ArchiveFactory {

    public static final String[] EXTENSIONS = new String[] { "jar" };

    public static final String[] TYPES = new String[] { "application/java-archive", "application/jar",
            "application/x-jar" };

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

    public JarArchiveFactory() {
        _parameterSet = new ParameterSetDefinition();
        // The only entry in the definition; createOutput validates a caller-supplied set against
        // it.
        ParameterDefinition defn = new ParameterDefinition(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME,
                new IntegerType(0, 9, 10), "Compression level. 0 is for no compression and 9 is the maximum", false);
        _parameterSet.add(defn);
    }

    @Override
    public ArchiveInput createInput(LongInputStream src, MimeType mtype, int access) throws Throwable {
        return new ArchiveJarInput(src, access);
    }

    @Override
    public ArchiveOutput createOutput(OutputStream os, MimeType mtype, int compressionLevel, String categories,
            ParameterSet ps) throws Throwable {
        // A null set is replaced by the defaults, and their level "0" leaves the result at 0
        // below.
        if (ps == null) {
            ps = new ParameterSet(defaultParameterValues());
        } else {
            ParameterSetDefinition.validate(_parameterSet, ps);
        }
        int level = compressionLevel;
        // Only an argument of 0 consults the parameter, and any other argument is used as given.
        // Example: argument 0 with parameter 9 gives 9, while argument 4 gives 4.
        if (level == 0) {
            // The -1 fallback signals an absent parameter and keeps level at 0.
            int ps_level = ps.intValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, -1);
            if (ps_level > -1) {
                level = ps_level;
            }
        }
        return new ArchiveJarOutput(os, level);
    }

    @Override
    public boolean randomReadAccess() {
        return false;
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
        return "Jar Archive Format";
    }

    @Override
    public String name() {
        return "jar";
    }

    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        Vector<ParameterValue> values = new Vector<ParameterValue>();
        values.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, "0"));
        return values;
    }

}
