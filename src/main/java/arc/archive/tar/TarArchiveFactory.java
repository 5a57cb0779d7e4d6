package arc.archive.tar;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.mime.MimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.Collection;
import java.util.Vector;

/**
 * Tar (uncompressed, ustar with PAX extended headers) archive factory. The tar format has no
 * parameters; the level is ignored.
 */
public class TarArchiveFactory implements ArchiveFactory {

	public static final String[] EXTENSIONS = new String[] { "tar" };

	public static final String[] TYPES = new String[] { "application/x-tar" };

	private String[]               _extensions;
	private String[]               _types;
	private boolean                _gzip;
	private ParameterSetDefinition _parameterSet;

	public TarArchiveFactory() {
		// Plain tar: not compressed and with no parameters.
		this(EXTENSIONS, TYPES, false, new ParameterSetDefinition());
	}

	/**
	 * For a compressed variant: its extensions, its types (the first is the main one), whether
	 * the tar stream is gzip compressed, and its parameters.
	 */
	protected TarArchiveFactory(String[] extensions, String[] types, boolean gzip, ParameterSetDefinition parameterSet) {
		_extensions = extensions;
		_types = types;
		_gzip = gzip;
		_parameterSet = parameterSet;
	}

	@Override
	public String[] types() {
		return _types;
	}

	@Override
	public String[] extensions() {
		return _extensions;
	}

	@Override
	public boolean randomReadAccess() {
		// Archives are only read and written in order, one entry after another.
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
	public ArchiveInput createInput(LongInputStream is, MimeType mt, int access) throws Throwable {
		// Input reports the main (first) type of this factory.
		return new ArchiveTarInput(is, access, _gzip, _types[0]);
	}

	@Override
	public ArchiveOutput createOutput(OutputStream os, MimeType mt, int clevel, String comments, ParameterSet ps) throws Throwable {
		// The level, comments and parameters are not used.
		return new ArchiveTarOutput(os, TYPES[0]);
	}

	@Override
	public String name() {
		return "tar";
	}

	@Override
	public String description() {
		return "TAR archive format";
	}

	@Override
	public Collection<ParameterValue> defaultParameterValues() {
		// There are no parameters, so there are no defaults.
		return new Vector<ParameterValue>();
	}
}
