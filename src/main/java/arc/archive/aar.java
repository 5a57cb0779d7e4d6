/*
 * Command-line tool that lists, creates, extracts and verifies archives through ArchiveArcInput
 * and ArchiveArcOutputFile. main parses flags into an action, a compression level, a verbose flag
 * and up to two positional paths (the archive, then the source or destination), and then runs one
 * routine. Any Throwable reaching main prints its message and the usage text, then exits with
 * status 1. Listing and extraction share the column padder write and the size helpers total and
 * totalUnits, which scale a byte count into the largest fitting binary unit. Creation walks a
 * directory tree storing paths relative to its root, and extraction streams each entry's bytes in
 * 1 MiB chunks.
 */
package arc.archive;

import arc.streams.LongFileInputStream;
import arc.utils.FileUtil;
import arc.utils.Manifest;
import arc.xml.XmlPrintStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Iterator;

/**
 * Holds only static members; the ACTION_ constants are the values main stores in its local action
 * variable before dispatching.
 */
public class aar {
	public final static int ACTION_LIST = 1;
	public final static int ACTION_CREATE = 2;
	public final static int ACTION_EXTRACT = 3;
	public final static int ACTION_VERIFY = 4;

	/**
	 * Label for counts under 1024 bytes, also used in the exact byte total printed after listing
	 * and extraction.
	 */
	private final static String UNITS_BYTES = "byte(s)";

	public static void main(String[] args) {
		try {
			// -1 marks that no action flag was seen; each later action flag overwrites the earlier
			// one, so the last one wins.
			int action = -1;
			boolean verbose = false;
			File archiveFile = null;
			File srcDstFile = null;
			// Default used when -level is absent; only the create action reads it.
			int level = 6;
			boolean requestedVersion = false;

			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg.equalsIgnoreCase("-list")) {
					action = ACTION_LIST;
				} else if (arg.equalsIgnoreCase("-create")) {
					action = ACTION_CREATE;
				} else if (arg.equalsIgnoreCase("-level")) {
					// -level takes the next argument as its value, so the index is advanced past
					// it before parsing.
					i++;
					if (i >= args.length) {
						throw (new Exception("Missing value for -level"));
					}
					String ls = args[i];
					try {
						level = Integer.parseInt(ls);
					} catch (Throwable t) {
						throw (new Exception("Invalid level - expected an integer in the range [0,9]"));
					}
					if (level < 0 || level > 9) {
						throw (new Exception("Invalid level - expected an integer in the range [0,9]"));
					}
				} else if (arg.equalsIgnoreCase("-extract")) {
					action = ACTION_EXTRACT;
				} else if (arg.equalsIgnoreCase("-verify")) {
					action = ACTION_VERIFY;
				} else if (arg.equalsIgnoreCase("-help")) {
					displayHelp();
					System.exit(0);
				} else if (arg.equalsIgnoreCase("-version")) {
					requestedVersion = true;
					// -version prints the manifest but keeps parsing, so it can be combined with
					// an action; with no action the tool exits 0 below instead of reporting a
					// missing action.
					displayVersion();
				} else if (arg.equalsIgnoreCase("-v")) {
					verbose = true;
				} else if (arg.startsWith("-")) {
					throw (new Exception("Unknown option: " + arg));
				} else {
					// Positional arguments fill archiveFile first, then srcDstFile; a third one is
					// rejected.
					if (archiveFile == null) {
						archiveFile = new File(args[i]);
					} else if (srcDstFile == null) {
						srcDstFile = new File(args[i]);
					} else {
						throw (new Exception("Unexpected argument: " + args[i]));
					}
				}
			}
			if (action == -1) {
				if (requestedVersion == true) {
					System.exit(0);
				}
				throw (new Exception("Missing action argument: please specify the type of action to perform."));
			}
			switch (action) {
			case ACTION_LIST:
				if (!FileUtil.exists(archiveFile)) {
					throw (new Exception("File not found: " + FileUtil.convertToUnixPath(archiveFile)));
				}
				listTOC(archiveFile);
				break;
			case ACTION_CREATE:
				create(archiveFile, srcDstFile, level, verbose);
				break;
			case ACTION_EXTRACT:
				if (!archiveFile.exists()) {
					throw (new Exception("File not found: " + FileUtil.convertToUnixPath(archiveFile)));
				}
				// Start 0 and a count of Long.MAX_VALUE make extract process every file entry.
				extract(archiveFile, 0, Long.MAX_VALUE, srcDstFile, verbose);
				break;
			case ACTION_VERIFY:
				if (!FileUtil.exists(archiveFile)) {
					throw (new Exception("File not found: " + FileUtil.convertToUnixPath(archiveFile)));
				}
				verify(archiveFile);
				break;
			}
		} catch (Throwable t) {
			System.out.println();
			System.out.println("Error: " + t.getMessage());
			displayUsage();
			System.exit(1);
		}

		System.exit(0);
	}

	/**
	 * Appends value and one space, then pads with spaces until the line has grown by columnWidth
	 * characters; a longer value is not truncated and pushes later columns right. Example:
	 * write("", "abc", 8) gives "abc" followed by five spaces, 8 characters in all, and a null
	 * value becomes "".
	 */
	private static String write(String line, String value, int columnWidth) {
		int lw = line.length();

		if (value == null) {
			value = "";
		}
		line = line + value + " ";
		while (line.length() < lw + columnWidth) {
			line = line + " ";
		}
		return (line);
	}

	/**
	 * Walks every entry header with next(false) until it returns null; a failure in the loop
	 * prints to stderr and exits 1, while a failure on the first entry propagates to main's
	 * handler instead.
	 */
	private static void verify(File f) throws Throwable {
		LongFileInputStream in = new LongFileInputStream(f);
		try {
			ArchiveArcInput ai = new ArchiveArcInput(in);
			ArchiveInput.Entry ae = ai.next(false);
			while (ae != null) {
				try {
					ae = ai.next(false);
				} catch (Throwable t) {
					System.err.println("AAR: Verify: Error: " + t.getMessage());
					System.exit(1);
				}
			}
		} finally {
			in.close();
		}
	}

	public static void info(File f) throws Throwable {
		LongFileInputStream in = new LongFileInputStream(f);
		try {
			ArchiveArcInput ai = new ArchiveArcInput(in);
			info(ai);
		} finally {
			in.close();
		}
	}

	private static void info(ArchiveArcInput ai) throws Throwable {
		System.out.println("AAR:");
		System.out.println("  Version:     " + ai.version());
		System.out.println("  Created:     " + ai.createTime());
		if (ai.meta() != null) {
			System.out.println();
			System.out.println("Meta:");
			new XmlPrintStream(System.out).println(ai.metaXml());
		}
		// The TOC line is printed only for compressed archives.
		if (ai.compressionLevel() == 0) {
			System.out.println("  Compression: none");
		} else {
			System.out.println("  Compression: level " + ai.compressionLevel());
			System.out.println("  TOC:         " + ai.hasTableOfContents());
		}
	}

	/**
	 * Prints one row per table-of-contents entry and accumulates the file count and byte total;
	 * visit always returns true.
	 */
	private static class TOCVisitor implements TableOfContentsVisitor {
		private long _nb;

		private long _nbb;

		public boolean visit(TableOfContentsEntry te) throws Throwable {
			String line = "";
			line = aar.write(line, te.type(), 32);
			line = aar.write(line, aar.sizeToString(te.size()), 8);
			line = aar.write(line, aar.totalUnits(te.size()), 10);
			line = line + te.name();
			System.out.println(line);
			_nb += 1;
			_nbb += te.size();
			return (true);
		}

		public long number() {
			return (_nb);
		}

		public long numberOfBytes() {
			return (_nbb);
		}
	}

	/**
	 * Prints the archive info and a header row, then one row per file, taken from the table of
	 * contents when the archive has one, otherwise by scanning entries in order; a footer gives
	 * the totals.
	 */
	public static void listTOC(File f) throws Throwable {
		LongFileInputStream in = new LongFileInputStream(f);
		try {
			ArchiveArcInput ai = new ArchiveArcInput(in);
			info(ai);
			long nb = 0;
			long nbb = 0;
			System.out.println();
			String line = "";
			line = write(line, "MIME Type", 32);
			line = write(line, "Size", 18);
			line = line + "File";
			System.out.println(line);
			System.out.println();

			if (ai.hasTableOfContents()) {
				TOCVisitor v = new TOCVisitor();
				ai.visitTableOfContents(v);
				nb += v.number();
				nbb += v.numberOfBytes();
			} else {
				ArchiveInput.Entry ae = ai.next(false);

				while (ae != null) {
					// Directory entries are skipped so the counts cover files only.
					if (!ae.isDirectory()) {
						line = "";
						line = write(line, ae.stream().type(), 32);
						line = write(line, sizeToString(ae.size()), 8);
						line = write(line, totalUnits(ae.size()), 10);
						line = line + ae.name();
						System.out.println(line);
						nb++;
						nbb += ae.size();
					}
					ae = ai.next(false);
				}

			}
			System.out.println();
			System.out.println(nb + " file(s), " + sizeWithUnitsToString(nbb) + " [" + nbb + " " + UNITS_BYTES + "]");
		} finally {
			in.close();
		}
	}

	/**
	 * Formats the scaled value with at most two fraction digits and no grouping, using the default
	 * locale's decimal separator. Example: 1536 bytes scales to 1.5 and prints "1.5", paired with
	 * "KB" from totalUnits.
	 */
	private static String sizeToString(long size) {
		double total = total(size);
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		return (nf.format(total));
	}

	private static String sizeWithUnitsToString(long size) {
		return (sizeToString(size) + " " + totalUnits(size));
	}

	/**
	 * Thresholds are powers of 1024 (2^10, 2^20, 2^30, 2^40, 2^50) and must stay in step with
	 * those in totalUnits, or the number and unit will disagree.
	 */
	private static double total(long nbb) {
		if (nbb < 1024) {
			return (nbb);
		}
		if (nbb < 1048576) {
			return (nbb / 1024.);
		}
		if (nbb < 1073741824) {
			return (nbb / 1048576.);
		}
		if (nbb < 1099511627776L) {
			return (nbb / 1073741824.);
		}
		if (nbb < 1125899906842624L) {
			return (nbb / 1099511627776.);
		}
		return (nbb / 1125899906842624.);
	}

	private static String totalUnits(long nbb) {
		if (nbb < 1024) {
			return (UNITS_BYTES);
		}
		if (nbb < 1048576) {
			return ("KB");
		}
		if (nbb < 1073741824) {
			return ("MB");
		}
		if (nbb < 1099511627776L) {
			return ("GB");
		}
		if (nbb < 1125899906842624L) {
			return ("TB");
		}
		return ("PB");
	}

	/**
	 * A single source file is stored under its simple name; a directory is walked with its
	 * Unix-style path as the root, so stored names are relative to it.
	 */
	public static void create(File f, File src, int level, boolean verbose) throws Throwable {
		ArchiveArcOutputFile af = new ArchiveArcOutputFile(f, level);
		if (!FileUtil.exists(src)) {
			throw (new Exception("File not found: " + FileUtil.convertToUnixPath(src)));
		}
		if (src.isFile()) {
			addFile(af, null, src, verbose);
		} else {
			addDirectory(af, FileUtil.convertToUnixPath(src), src, verbose);
		}
		af.close();
	}

	/**
	 * Recurses depth-first; rootPath stays fixed through the recursion so nested files keep their
	 * path relative to the top directory.
	 */
	private static void addDirectory(ArchiveArcOutput af, String rootPath, File df, boolean verbose) throws Throwable {
		File[] files = FileUtil.listFiles(df);
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				addDirectory(af, rootPath, f, verbose);
			} else {
				addFile(af, rootPath, f, verbose);
			}
		}
	}

	private static void addFile(ArchiveArcOutput af, String rootPath, File f, boolean verbose) throws Throwable {
		String path = FileUtil.convertToUnixPath(f);

		// compute the archive file name. if rootPath is null, it means we are
		// adding a file directly to
		// the archive and so will take the simple name (w/o the path). else we
		// got a dir. we want to store
		// the name relative to the dir - i.e., strip the dir from the path.
		String name;

		if (rootPath == null) {
			name = f.getName();
		} else {
			// Strips the root plus its separator. Example: root "/data/in" and path
			// "/data/in/a/b.txt" give "a/b.txt".
			name = path.substring(rootPath.length() + 1);
		}
		af.add(null, name, f);
		if (verbose) {
			System.out.println(" + " + name);
		}
	}

	/**
	 * A missing destination means the current working directory.
	 */
	private static File destination(File dst) {
		if (dst == null) {
			dst = new File(System.getProperty("user.dir"));
		}
		return (dst);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing; appending the separator
	 * stops "/out" from matching "/outside/x".
	 */
	private static boolean isWithinDirectory(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return (path.startsWith(base));
	}

	// extract range of files from archive file
	public static void extract(File f, long start, long nbToExtract, File dst, boolean verbose) throws Throwable {
		dst = destination(dst);

		long nb = 0;
		long nbb = 0;
		LongFileInputStream in = new LongFileInputStream(f);

		try {
			ArchiveArcInput ai = new ArchiveArcInput(in);
			// One 1 MiB buffer is reused for every entry.
			byte[] b = new byte[1048576];
			if (verbose) {
				System.out.println("AAR:");
				System.out.println("  Version: " + ai.version());
				System.out.println("  Created: " + ai.createTime());
				if (ai.meta() != null) {
					System.out.println();
					System.out.println("Meta:");
					new XmlPrintStream(System.out).println(ai.metaXml());
				}
				System.out.println();
				System.out.println("Extracting:");
			}
			long off = 0;
			long nbe = 0;
			ArchiveInput.Entry ae = ai.next(false);
			while (ae != null) {
				if (!ae.isDirectory()) {
					// off counts file entries seen so far; those before start are passed over by
					// next without their data being read.
					if (off >= start) {
						nbe++;
						// Stops once one more than the requested count has been reached.
						if (nbe > nbToExtract) {
							break;
						}
						String name = ae.name();
						long size = ae.size();

						if (verbose) {
							String line = "  ";
							line = write(line, sizeToString(size), 8);
							line = write(line, totalUnits(size), 10);
							line = line + name + " ...";
							System.out.print(line);
						}

						File of = new File(dst, name);
						// Example: destination "/out" and entry name "../x" resolve to "/x", which
						// is outside "/out", so extraction stops with an error.
						if (!isWithinDirectory(dst, of)) {
							throw new Exception("Archive entry would be extracted outside the destination directory: " + name);
						}
						// Entry names can contain subdirectories, so the parent chain is created
						// first.
						FileUtil.makeDirectoryAndParents(of.getParentFile());
						OutputStream os = new FileOutputStream(of);
						try {
							InputStream is = ae.stream();
							long remain = size;
							// Reads exactly size bytes; each chunk is capped at what remains so no
							// bytes past the entry are requested, and end of stream before that is
							// an error.
							while (remain > 0) {
								int chunk = b.length;
								if (chunk > remain) {
									chunk = (int) remain;
								}
								int rb = is.read(b, 0, chunk);
								if (rb == -1) {
									throw new Exception("Unexpected end of stream when extracting: " + name);
								}
								if (rb > 0) {
									os.write(b, 0, rb);
								}
								remain -= rb;
							}
						} catch (Throwable e) {
							os.close();
							throw e;
						}
						nb++;
						nbb += size;
						os.close();
						if (verbose) {
							System.out.println();
						}
						// Stops as soon as the requested number of files has been written, without
						// reading further entries.
						if (nb == nbToExtract) {
							break;
						}
					}
					off++;
				}
				ae = ai.next(false);
			}
		} finally {
			in.close();
		}
		// The summary is printed only in verbose mode.
		if (verbose) {
			System.out.println();
			System.out.println(
					"Done: extracted " + nb + " file(s), " + sizeWithUnitsToString(nbb) + " [" + nbb + " " + UNITS_BYTES + "]");
		}
	}

	/**
	 * Prints each manifest key padded to 32 columns, followed by its value.
	 */
	private static void displayVersion() {
		Manifest mf = Manifest.manifest();
		Iterator<String> it = mf.keys().iterator();
		while (it.hasNext()) {
			String line = "";
			String key = it.next();
			String value = mf.get(key);
			line = write(line, key, 32);
			line = line + value;
			System.out.println(line);
		}
	}

	private static void displayHelp() {

		System.out.println("AAR");
		System.out.println();
		System.out.println("  AAR is an archive utility for Examplesoft format archives (AAR). AAR format");
		System.out.println("  archives are capable of storing an up to 2^63 (almosst unlimited) files with");
		System.out.println("  a total size limited only by the host operating system. The maximum size for");
		System.out.println("  any file within the archive is 2^63 bytes (8 exabytes).");
		System.out.println();
		displayUsage();
	}

	/**
	 * Shared by the -help output and main's error handler.
	 */
	private static void displayUsage() {

		System.out.println("Usage:");
		System.out.println();
		System.out.println("  java -jar aar.jar <action> [options] < archive> <src/destination>");
		System.out.println();
		System.out.println("  <action> is one of:");
		System.out.println("    -create  - Create an archive from the given source file or directory.");
		System.out.println("    -extract - Extract files.");
		System.out.println("    -list    - List the contents of the archive.");
		System.out.println("    -verify  - Checks the integrity of the archive.");
		System.out.println();
		System.out.println("  Options:");
		System.out.println("    -help     Display information about the tool and this usage information and exit.");
		System.out.println("    -v        Verbose.");
		System.out.println("    -level    Compression level (if action is '-create'). Value in the range [0,9].");
		System.out.println("    -version  Display the version of this tool.");
	}
}
