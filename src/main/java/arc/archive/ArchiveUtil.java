/*
 * Helpers that build archives from files and directories, join several archives into one, split
 * out selected entries and list table-of-contents pages. Archives are opened and created through
 * ArchiveRegistry, and the overloads that create their own output always write
 * "application/arc-archive". Copies from an ArchiveArcInput to an ArchiveArcOutput use
 * passEntryThrough; any other pair re-adds each entry by name, stream and size. Every method that
 * opens an archive itself closes it, even when the copy fails. The TOC-based paths convert ids
 * with id - 1, matching the positions that tocPaged and split pass to get.
 */
package arc.archive;

import arc.archive.ca.ArchiveArcInput;
import arc.archive.ca.ArchiveArcOutput;
import arc.archive.ca.impl.io.toc.TOCEntry;
import arc.archive.ca.impl.io.toc.TOCIndex;
import arc.archive.ca.impl.io.toc.TOCRef;
import arc.archive.filter.Filter;
import arc.mime.NamedMimeType;
import arc.parameter.ParameterSet;
import arc.parameter.ParameterValue;
import arc.streams.LongInputStream;
import arc.streams.NonCloseInputStream;
import arc.utils.FileUtil;
import arc.utils.Task;
import arc.utils.Transform;
import arc.utils.Transformer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArchiveUtil {

    /**
     * Names entries relative to the input's own converted path and writes to a new temporary file.
     * For a directory /data/in, the file /data/in/x/a.txt becomes entry "x/a.txt".
     */
    public static File createArchiveForFile(File inputFile, String mimeType, int level,
                                            Collection<ParameterValue> parameterValues) throws Throwable {
        return ArchiveUtil.createArchiveForFile(inputFile, FileUtil.convertToUnixPath(inputFile),
                mimeType, level, parameterValues);
    }

    /**
     * Passing a null output file makes the full overload create a temporary file, which it then
     * returns.
     */
    public static File createArchiveForFile(File inputFile, String basePath, String mimeType, int level,
                                            Collection<ParameterValue> parameterValues) throws Throwable {
        return ArchiveUtil.createArchiveForFile(inputFile, (File) null, basePath, mimeType, level, parameterValues);
    }

    /**
     * The suffix is the registry's extension for the MIME type, so the temporary file name shows
     * the archive format; File.createTempFile adds a unique middle part.
     */
    public static final File createTemporaryOutputFile(String mimeType) throws Throwable {
        return File.createTempFile("archive", "." + ArchiveRegistry.extensionFor(new NamedMimeType(mimeType)));
    }

    /**
     * Returns the written file. Only a temporary file created here is deleted when building fails;
     * a caller-supplied output file is left as it is.
     */
    public static File createArchiveForFile(File inputFile, File outputFile, String basePath, String mimeType,
                                            int level, Collection<ParameterValue> parameterValues) throws Throwable {
        // make output file
        boolean deleteOutputOnError = false;
        if (outputFile == null) {
            outputFile = createTemporaryOutputFile(mimeType);
            deleteOutputOnError = true;
        }
        try {
            ArchiveOutput ao = ArchiveRegistry.createOutput(outputFile, mimeType, level,
                    parameterValues == null ? null : new ParameterSet(parameterValues));
            // The output is closed in the inner finally before the outer catch runs, so a failed
            // build has released the output before the temporary file is deleted.
            try {
                ArchiveUtil.addAll(ao, basePath, inputFile);
            } finally {
                ao.close();
            }
            return outputFile;
        } catch (Throwable t) {
            if (deleteOutputOnError)
                FileUtil.delete(outputFile);
            throw t;
        }
    }

    /**
     * Writes the archive to the caller's stream instead of a file. Nothing is deleted on failure,
     * and the ArchiveOutput is closed whether or not adding succeeds.
     */
    public static void createArchiveForOutput(File inputFile, OutputStream os, String basePath, String mimeType,
                                              int level, Collection<ParameterValue> parameterValues) throws Throwable {
        ArchiveOutput ao = ArchiveRegistry.createOutput(os, mimeType, level,
                parameterValues == null ? null : new ParameterSet(parameterValues));
        try {
            ArchiveUtil.addAll(ao, basePath, inputFile);
        } finally {
            ao.close();
        }
    }

    /*
     * ======================================================
     *  Archive building and file collating (including split)
     *  ============================================ ====== */
    public static void addAllRecurse(ArchiveOutput ao, String rootPath, File inputFile) throws Throwable {
        // Walks depth first. Directories add no entry of their own; each other file adds one entry
        // named by pathFor and reports one unit of work to Task.completed. A directory whose
        // listing is null is skipped.
        if (inputFile.isDirectory()) {
            File[] files = FileUtil.listFiles(inputFile);
            if (files != null) for (int i = 0; i < files.length; i++)
                ArchiveUtil.addAllRecurse(ao, rootPath, files[i]);
        } else {
            ao.add(null, ArchiveUtil.pathFor(rootPath, inputFile), inputFile);
            Task.completed(1);
        }
    }

    /**
     * Same depth-first walk as addAllRecurse; this is the variant the create methods call.
     */
    public static void addAll(ArchiveOutput ao, String rootPath, File inputFile) throws Throwable {
        if (inputFile.isDirectory()) {
            File[] files = FileUtil.listFiles(inputFile);
            if (files != null) for (int i = 0; i < files.length; i++)
                ArchiveUtil.addAll(ao, rootPath, files[i]);
        } else {
            ao.add(null, ArchiveUtil.pathFor(rootPath, inputFile), inputFile);
            Task.completed(1);
        }
    }

    /**
     * Converts the file to a Unix-style path before the root is stripped.
     */
    private static String pathFor(String rootPath, File file) {
        String fp = FileUtil.convertToUnixPath(file);
        return ArchiveUtil.pathFor(rootPath, fp);
    }

    /**
     * Strips rootPath as a plain string prefix, then one leading slash. With root "/data/in", path
     * "/data/in/x/a.txt" becomes "/x/a.txt" and then "x/a.txt". With a null root, "/x/a.txt"
     * becomes "x/a.txt". A path that does not start with the root only loses its leading slash.
     */
    public static String pathFor(String rootPath, String path) {
        if (rootPath == null) {
            if (path.startsWith("/"))
                return path.substring(1);
            return path;
        }
        if (path.startsWith(rootPath)) path = path.substring(rootPath.length());
        if (path.startsWith("/")) path = path.substring(1);
        return path;
    }

    /**
     * Inputs the registry returns null for are skipped. The output file is still created and
     * closed when no input opened. Every opened input is closed afterwards, whatever happens.
     */
    public static void join(List<File> inputs, File output, int level) throws Throwable {
        List<ArchiveInput> archiveInputs = new ArrayList<ArchiveInput>();
        try {
            for (File input : inputs) {
                ArchiveInput archiveInput = ArchiveRegistry.createInput(input);
                if (archiveInput != null) archiveInputs.add(archiveInput);
            }
            ArchiveOutput archiveOutput = ArchiveRegistry.createOutput(output, "application/arc-archive", level, null);
            try {
                if (archiveInputs.size() > 0 && archiveOutput != null) ArchiveUtil.join(archiveInputs, archiveOutput);
            } finally {
                archiveOutput.close();
            }
        } finally {
            for (ArchiveInput archiveInput : archiveInputs) archiveInput.close();
        }
    }

    public static void join(List<LongInputStream> inputs, OutputStream output, int level) throws Throwable {
        List<ArchiveInput> archiveInputs = new ArrayList<ArchiveInput>();
        try {
            for (LongInputStream input : inputs) {
                // Each stream's own type() chooses the reader, so every stream must report its
                // MIME type.
                ArchiveInput archiveInput = ArchiveRegistry.createInput(input, new NamedMimeType(input.type()));
                if (archiveInput != null) archiveInputs.add(archiveInput);
            }
            ArchiveOutput archiveOutput = ArchiveRegistry.createOutput(output, "application/arc-archive", level, null);
            try {
                if (archiveInputs.size() > 0 && archiveOutput != null) ArchiveUtil.join(archiveInputs, archiveOutput);
            } finally {
                archiveOutput.close();
            }
        } finally {
            for (ArchiveInput archiveInput : archiveInputs) archiveInput.close();
        }
    }

    /**
     * Copies every entry of each input, in order, into output. idx counts entries across all
     * inputs and only numbers the progress lines printed to standard output.
     */
    public static void join(List<ArchiveInput> inputs, ArchiveOutput output) throws Throwable {
        long idx = 0;
        for (ArchiveInput input : inputs) {
            System.out.println("\tArchiveInput Type: " + input.getClass());
            // next(false) does not wrap around, so each input is read once until it returns null.
            for (ArchiveInput.Entry entry = input.next(false); entry != null; entry = input.next(false)) {
                idx++;
                System.out.println("\t\tEntry " + idx + ": " + entry.name() + " [" + entry.size() + "]");
                if (input instanceof ArchiveArcInput && output instanceof ArchiveArcOutput) {
                    ArchiveArcInput ai = (ArchiveArcInput) input;
                    ArchiveArcOutput ao = (ArchiveArcOutput) output;
                    ai.passEntryThrough(ao);
                } else output.add(null, entry.name(), new NonCloseInputStream(entry.stream()), entry.size());
            }
        }
    }

    /**
     * Returns the number of entries copied into the new arc archive. Input and output are closed
     * even if copying fails.
     */
    public static long split(File input, File output, int level, Filter filter) throws Throwable {
        long count = 0;
        ArchiveInput archiveInput = ArchiveRegistry.createInput(input);
        try {
            ArchiveOutput archiveOutput = ArchiveRegistry.createOutput(output, "application/arc-archive", level, null);
            try {
                count = ArchiveUtil.split(archiveInput, archiveOutput, filter);
            } finally {
                archiveOutput.close();
            }
        } finally {
            archiveInput.close();
        }
        return count;
    }

    /**
     * For an arc input with a table of contents, the filter is tested against TOC entries and only
     * matching positions are fetched; an empty match returns 0 without reading any entry.
     * Otherwise every entry that next(filter) returns is copied.
     */
    private static long split(ArchiveInput input, ArchiveOutput output, Filter filter) throws Throwable {
        long idx = 0;

        // try table of contents optimisation
        if (input instanceof ArchiveArcInput) {
            List<Long> matchingEntries = ArchiveUtil.matchingEntriesFromTOC((ArchiveArcInput) input, filter);
            if (matchingEntries != null) {
                if (matchingEntries.size() > 0)
                    return ArchiveUtil.split(input, output, matchingEntries);
                else
                    return 0;
            }
        }

        // fall back to scanning the whole archive
        for (ArchiveInput.Entry entry = input.next(filter); entry != null; entry = input.next(filter)) {
            // Each copied entry adds one to the returned count, whichever branch copies it.
            if (input instanceof ArchiveArcInput && output instanceof ArchiveArcOutput) {
                ArchiveArcInput ai = (ArchiveArcInput) input;
                ArchiveArcOutput ao = (ArchiveArcOutput) output;
                idx++;
                ai.passEntryThrough(ao);
            } else {
                output.add(null, entry.name(), new NonCloseInputStream(entry.stream()), entry.size());
                idx++;
            }
        }
        return idx;
    }

    /**
     * Same as the filter variant, but copies the listed positions instead.
     */
    public static long split(File input, File output, int level, List<Long> entryOffsets) throws Throwable {
        long count = 0;
        ArchiveInput archiveInput = ArchiveRegistry.createInput(input);
        try {
            ArchiveOutput archiveOutput = ArchiveRegistry.createOutput(output, "application/arc-archive", level, null);
            try {
                count = ArchiveUtil.split(archiveInput, archiveOutput, entryOffsets);
            } finally {
                archiveOutput.close();
            }
        } finally {
            archiveInput.close();
        }
        return count;
    }

    /**
     * Positions are visited in list order. A position for which get returns null is skipped and
     * not counted, and a repeated position is copied again. Example: if get returns null for 99,
     * positions [0, 5, 99] copy two entries and return 2.
     */
    public static long split(ArchiveInput input, ArchiveOutput output, List<Long> entryOffsets) throws Throwable {
        long idx = 0;
        for (long id : entryOffsets) {
            ArchiveInput.Entry entry = input.get(id);
            if (entry != null) {
                if (input instanceof ArchiveArcInput && output instanceof ArchiveArcOutput) {
                    ArchiveArcInput ai = (ArchiveArcInput) input;
                    ArchiveArcOutput ao = (ArchiveArcOutput) output;
                    idx++;
                    ai.passEntryThrough(ao);
                } else {
                    output.add(null, entry.name(), new NonCloseInputStream(entry.stream()), entry.size());
                    idx++;
                }
            }
        }
        return idx;
    }

    /**
     * Opens the file through the registry and closes it once the page is built.
     */
    public static TableOfContents toc(File input, long start, int size) throws Throwable {
        ArchiveInput archiveInput = ArchiveRegistry.createInput(input);
        try {
            TableOfContents toc = toc(archiveInput, start, size);
            return toc;
        } finally {
            archiveInput.close();
        }
    }

    /**
     * Builds a page of entries beginning at position start. An arc input with a TOC index fills
     * the counts, uncompressed size and entries from that index. Any other input, or an arc input
     * without an index, falls back to tocPaged, which fetches entries one position at a time.
     */
    public static TableOfContents toc(ArchiveInput input, long start, int size) throws Throwable {
        TableOfContents toc = new TableOfContents();
        // Type and metadata are set for every input; version, CRC flag and creation time are set
        // only for arc inputs.
        if (input.mimeType() != null) toc.setType(new NamedMimeType(input.mimeType()));
        toc.setMetadata(input.meta());
        if (input instanceof ArchiveArcInput) {
            ArchiveArcInput ai = (ArchiveArcInput) input;
            toc.setVersion(ai.version());
            toc.setCrc(ai.hasCRC());
            toc.setCreated(ai.createTime());
            TOCIndex index = null;
            try {
                index = ai.tableOfContentsIndex();
                if (index != null) {
                    toc.setFileCount(index.fileCount());
                    toc.setUncompressedSize(index.uncompressedSize());
                    List<TableOfContentsEntry> es = Transform.transform(index.entries(start, size),
                            new Transformer<TOCEntry, TableOfContentsEntry>() {
                                public TableOfContentsEntry transform(TOCEntry e) {
                                    // Subtracting one maps a TOC id onto the position numbering
                                    // that get uses; id 1 becomes position 0.
                                    return new TableOfContentsEntry(e.entry().id() - 1, e.entry().path(),
                                            e.entry().type() == null ? null : e.entry().type().name(), e.size());
                                }
                            });
                    toc.setEntries(es);
                    return toc;
                }
            } catch (Throwable t) {
                throw t;
            }
        }

        ArchiveUtil.tocPaged(toc, input, start, size);
        return toc;
    }

    /**
     * Fetches positions start through start + size - 1 with input.get and stops early at the first
     * missing entry. Example: start 10, size 5 visits 10 to 14; size 0 gives end 9, so nothing is
     * added.
     */
    private static void tocPaged(TableOfContents toc, ArchiveInput input, long start, long size) throws Throwable {
        long idx = start;
        long end = start + (size - 1);
        ArchiveInput.Entry e = input.get(idx);
        while (e != null && idx <= end) {
            // The entry type is taken from the entry's stream, not from the entry itself.
            toc.entries().add(new TableOfContentsEntry(idx, e.name(), e.stream().type(), e.size()));
            idx++;
            e = input.get(idx);
        }
    }

    /**
     * Collects the positions (id - 1) of entries in every TOC part that the filter accepts. The
     * returned list may be empty, and is null when the archive has no table of contents.
     */
    public static List<Long> matchingEntriesFromTOC(ArchiveArcInput ai, Filter filter) throws Throwable {
        List<Long> matched = new ArrayList<Long>();

        TOCIndex index = ai.tableOfContentsIndex();
        if (index == null) {
            return null;
        }
        // Scans every part of the index in part order, so the result covers the whole archive
        // rather than one page. An entry with id 7 is recorded as position 6.
        List<TOCRef> tocs = index.parts();
        for (TOCRef tr : tocs) {
            List<TOCEntry> entries = tr.entries();
            for (TOCEntry e : entries) {
                if (filter.matches(e.entry())) {
                    matched.add(e.entry().id() - 1);
                }
            }
        }
        return matched;
    }

}
