/*
 * Registers the aar and aear archive format: it names its extensions and MIME type, declares one
 * optional compression-level parameter, and builds readers and writers through
 * ArchiveArcVersionFactory. createOutput reconciles the explicit level argument with that
 * parameter, and fills in defaultParameterValues when no set is given. The format reports random
 * read access but no random write access.
 */
package arc.archive.types.aar;

import arc.archive.ArchiveArcVersionFactory;
import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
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

public class AARArchiveFactory implements ArchiveFactory {

    public static final String[] EXTENSIONS = { "aar", "aear" };

    public static final String[] TYPES = { "application/arc-archive" };

    public static final String DEFAULT_TYPE = TYPES[0];

    public static final String DEFAULT_EXTENSION = EXTENSIONS[0];

    private ParameterSetDefinition _parameterSet;

    public AARArchiveFactory() {

        _parameterSet = new ParameterSetDefinition();
        // The only parameter this factory defines; createOutput validates caller-supplied sets
        // against it before reading the level.
        ParameterDefinition defn = new ParameterDefinition(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME,
                new IntegerType(0, 9, 10), "Compression level. 0 is for no compression and 9 is the maximum", false);
        _parameterSet.add(defn);

    }

    @Override
    public ArchiveInput createInput(LongInputStream src, MimeType mtype, int access) throws Throwable {
        return ArchiveArcVersionFactory.createArchiveArcInput(src, mtype, access);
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
    public ArchiveOutput createOutput(OutputStream os, MimeType mtype, int compressionLevel, String categories,
            ParameterSet ps) throws Throwable {
        // With no caller set the defaults are used, so the lookup below reads the level "0" and
        // the result stays 0.
        if (ps == null) {
            ps = new ParameterSet(defaultParameterValues());
        } else {
            ParameterSetDefinition.validate(_parameterSet, ps);
        }
        int level = compressionLevel;
        // An explicit non-zero argument wins, and only 0 falls through to the parameter. Example:
        // argument 0 with a parameter of 6 gives 6, while argument 3 gives 3 whatever the
        // parameter says.
        if (level == 0) {
            // The -1 fallback marks an absent parameter, which leaves level at 0.
            int ps_level = ps.intValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, -1);
            if (ps_level > -1) {
                level = ps_level;
            }
        }
        return ArchiveArcVersionFactory.createArchiveArcOutput(os, level, categories, false);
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
        return "Mediaflux archive format.";
    }

    @Override
    public String name() {
        return "aar";
    }


    @Override
    public Collection<ParameterValue> defaultParameterValues() {
        Vector<ParameterValue> values = new Vector<ParameterValue>();
        values.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, "0"));
        return values;
    }

}
