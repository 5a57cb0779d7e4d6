/*
 * Builds the gzip-compressed variant of the tar factory. Reading goes through the parent with gzip
 * decompression turned on. createOutput wraps the target in a gzip stream whose deflate level is
 * taken from the call argument or the parameter set.
 */
package arc.archive.tar;

import arc.archive.ArchiveOutput;
import arc.archive.ArchiveRegistry;
import arc.dtype.IntegerType;
import arc.mime.MimeType;
import arc.parameter.ParameterDefinition;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compressed tar archive factory. The level is taken the same way as for zip.
 */
public class CompressedTarArchiveFactory extends TarArchiveFactory {

	public static final String[] EXTENSIONS = new String[] { "tar.gz", "tgz" };

	// the first type is the main one
	public static final String[] TYPES = new String[] { "application/x-gtar" };

	public CompressedTarArchiveFactory() {
		super(EXTENSIONS, TYPES, true, new ParameterSetDefinition());
		// The level parameter is optional, and createOutput validates any given parameter set
		// against this definition.
		parameters().add(new ParameterDefinition(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME,
				new IntegerType(0, 9, 10), "Compression level. 0 is for no compression and 9 is the maximum", false));
	}

	@Override
	public ArchiveOutput createOutput(OutputStream os, MimeType mt, int clevel, String comments, ParameterSet ps) throws Throwable {
		if (ps == null) {
			// Without a parameter set the defaults apply, and they put the level parameter at 0.
			ps = new ParameterSet(defaultParameterValues());
		} else {
			ParameterSetDefinition.validate(parameters(), ps);
		}
		int level = clevel;
		// A nonzero argument takes precedence; the parameter is read only when the argument is 0.
		if (level == 0) {
			// A missing parameter yields -1 and leaves the level at 0. For example, clevel 0 with
			// the parameter at 6 gives level 6, while clevel 3 ignores a parameter of 9.
			int ps_level = ps.intValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, -1);
			if (ps_level > -1) {
				level = ps_level;
			}
		}
		return new ArchiveTarOutput(new LevelGZIPOutputStream(os, level), TYPES[0]);
	}

	@Override
	public String name() {
		return "tar.gz";
	}

	@Override
	public String description() {
		return "GZIP compressed TAR archive format";
	}

	@Override
	public Collection<ParameterValue> defaultParameterValues() {
		Vector<ParameterValue> values = new Vector<ParameterValue>();
		values.add(new ParameterValue(ArchiveRegistry.COMPRESSION_LEVEL_PARAMETER_NAME, "0"));
		return values;
	}

	private static class LevelGZIPOutputStream extends GZIPOutputStream {
		public LevelGZIPOutputStream(OutputStream os, int level) throws IOException {
			super(os);
			// def is the Deflater that GZIPOutputStream inherits; setting its level before any
			// write makes the whole stream use that level.
			def.setLevel(level);
		}
	}
}
