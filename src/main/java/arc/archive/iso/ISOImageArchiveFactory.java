/*
 * Describes the ISO 9660 image archive format and builds writers for it. The constructor declares
 * the accepted parameters. createOutput either fills in the defaults or validates the caller's
 * set, then picks a CD or DVD writer and its size limit from the iso-type value.
 */
package arc.archive.iso;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveInput;
import arc.archive.ArchiveOutput;
import arc.dtype.BooleanType;
import arc.dtype.EnumerationType;
import arc.dtype.StringType;
import arc.mime.MimeType;
import arc.parameter.ParameterDefinition;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterSetDefinition;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ISOImageArchiveFactory implements ArchiveFactory {
	/**
	 * types and extensions return these shared arrays as they are, and DEFAULT_TYPE and
	 * DEFAULT_EXTENSION are their first elements.
	 */
	public static final String[] TYPES = { "application/x-iso9660-image" };
	public static final String[] EXTENSIONS = { "iso" };
	public static final String DEFAULT_TYPE = TYPES[0];
	public static final String DEFAULT_EXTENSION = EXTENSIONS[0];

	private ParameterSetDefinition _pds = new ParameterSetDefinition();

	public ISOImageArchiveFactory() {
		_pds = new ParameterSetDefinition();
		// iso-type takes one of three values and, in createOutput, chooses both the writer class
		// and its size limit.
		ParameterDefinition defn = new ParameterDefinition("iso-type",
				new EnumerationType(new String[] { "cd", "dvd-single",
						"dvd-double" }),
				"Whether to create a CD or DVD archive. Maximum CD archive is 700MB, DVD Single is 4500MB and DVD Double is 8800MB",
				true);
		_pds.add(defn);
		defn = new ParameterDefinition(
				"volume-name",
				StringType.DEFAULT,
				"The name for the volume field to be recorded in the archive",
				false);
		_pds.add(defn);
		defn = new ParameterDefinition("publisher", StringType.DEFAULT,
				"The value for the publisher field to be recorded in the archive",
				false);
		_pds.add(defn);
		defn = new ParameterDefinition(
				"enable-joliet",
				BooleanType.DEFAULT,
				"Whether or not to enable 'joliet' for the archive. Defaults to true",
				false);
		_pds.add(defn);
		defn = new ParameterDefinition(
				"enable-rockridge",
				BooleanType.DEFAULT,
				"Whether or not to enable 'rockridge' for the archive. Defaults to true",
				false);
		_pds.add(defn);
	}

	public ArchiveInput createInput(LongInputStream src, MimeType mtype,
			int access) throws Throwable {
		return null;
	}

	public ArchiveOutput createOutput(OutputStream os, MimeType mtype,
			int level, String meta, ParameterSet ps) throws Throwable {
		// Without a parameter set, the defaults below are used without validation; a supplied set
		// is checked against the declared definitions first.
		if (ps == null) {
			ps = new ParameterSet(defaultParameterValues());
		} else {
			ParameterSetDefinition.validate(_pds, ps);
		}
		String isoType = ps.value("iso-type");
		String volumeName = ps.value("volume-name");
		String publisher = ps.value("publisher");
		// Both extension flags default to true when absent, which is always the case with the
		// default values because they omit both.
		boolean enableJoliet = ps.booleanValue("enable-joliet", true);
		boolean enableRockRidge = ps.booleanValue("enable-rockridge", true);
		// Any iso-type other than cd, compared ignoring case, gives a DVD writer; only dvd-double
		// selects MAXSIZE_9, so dvd-single and any other value get MAXSIZE_5.
		if (isoType.equalsIgnoreCase("cd")) {
			// The writer constructors take RockRidge before Joliet, matching the argument order
			// used here.
			return new ISOImageCDArchiveOutput(os, volumeName, publisher,
					enableRockRidge, enableJoliet);
		} else {
			return new ISOImageDVDArchiveOutput(os, volumeName, publisher,
					enableRockRidge, enableJoliet, isoType.equalsIgnoreCase("dvd-double")
							? ISOImageDVDArchiveOutput.MAXSIZE_9 : ISOImageDVDArchiveOutput.MAXSIZE_5);
		}

	}

	public boolean randomReadAccess() {
		return false;
	}

	public boolean randomWriteAccess() {
		return false;
	}

	public String[] types() {
		return TYPES;
	}

	public String[] extensions() {
		return EXTENSIONS;
	}

	public ParameterSetDefinition parameters() {
		return _pds;
	}

	public String description() {
		return "An archive conforming to ISO9660 standard (i.e. ECMA-119 standard) which can be burnt on a CD or DVD";
	}

	public String name() {
		return "iso9660";
	}

	/**
	 * Supplies iso-type, volume-name and publisher but neither boolean flag.
	 */
	public Collection<ParameterValue> defaultParameterValues() {
		List<ParameterValue> values = new ArrayList<ParameterValue>();
		values.add(new ParameterValue("iso-type", "cd"));
		values.add(new ParameterValue("volume-name", "Mediaflux Data"));
		values.add(new ParameterValue("publisher", "Example Publisher"));
		return values;
	}
}
