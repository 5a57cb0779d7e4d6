/*
 * Unpacks an archive's entries into a directory. Each entry's path is checked so it cannot resolve
 * outside that directory. Options control dropping the first path segment, creating empty
 * directories, overwriting or skipping existing files, and the permissions of written files. An
 * optional Terminator is consulted while bytes are copied and after each file, and any exception
 * it throws aborts the extraction.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.StreamCopy;
import arc.utils.FileUtil;
import arc.utils.ProgressMonitor;

import java.io.File;
import java.io.IOException;

public class ArchiveExtractor {

    /**
     * The first method receives the copy progress reported during each file's copy, and the second
     * is called after each file.
     */
    public interface Terminator {
        public void checkIfTerminatedProcessed(long processed) throws Throwable;

        public void checkIfTerminatedAfterEntry() throws Throwable;
    }

    public static long extract(ArchiveInput archive, File dir, boolean includeTopDirectory, boolean overwrite, boolean readOnly)
            throws Throwable {
        return extract(archive, dir, includeTopDirectory, overwrite, readOnly, null);
    }

    public static long extract(ArchiveInput archive, File dir, boolean includeTopDirectory, boolean overwrite, boolean readOnly,
            Terminator terminator) throws Throwable {
        return extract(archive, dir, includeTopDirectory, overwrite, readOnly, terminator, false);
    }

    public static long extract(ArchiveInput archive, File dir, boolean includeTopDirectory, boolean overwrite, boolean readOnly,
            Terminator terminator, boolean writableByAll) throws Throwable {
        // This overload leaves empty directory entries uncreated.
        return extract(archive, dir, includeTopDirectory, false, overwrite, readOnly, terminator, writableByAll);
    }

    public static long extract(ArchiveInput archive, File dir, boolean includeTopDirectory, boolean makeEmptyDirectories,
            boolean overwrite, boolean readOnly, Terminator terminator, boolean writableByAll) throws Throwable {
        if (archive == null) {
            throw new Exception("No archive has been supplied to archive extraction");
        }
        long nb = 0L;
        // Entries are read strictly in order until next() returns null.
        ArchiveInput.Entry entry = archive.next();
        while (entry != null) {
            if (entry.isDirectory()) {
                if (makeEmptyDirectories) {
                    String name = entry.name();
                    // Drops everything up to the first slash: "top/a/b.txt" becomes "a/b.txt",
                    // while "b.txt" stays unchanged.
                    if (!includeTopDirectory) {
                        int idx = name.indexOf('/');
                        if (idx != -1) {
                            name = name.substring(idx + 1);
                        }
                    }
                    File dst = entryFile(dir, name);
                    FileUtil.mkdir(dst);
                }
            } else {
                String name = entry.name();
                if (!includeTopDirectory) {
                    int idx = name.indexOf('/');
                    if (idx != -1) {
                        name = name.substring(idx + 1);
                    }
                }
                File dst = entryFile(dir, name);
                File parent = dst.getParentFile();
                if (parent != null) {
                    // Parent folders are created before the copy, since an archive may list a file
                    // before its directory entry or omit it entirely.
                    FileUtil.makeDirectoryAndParents(parent);
                    if (writableByAll) {
                        FileUtil.setReadWriteForAllOnParents(dir, parent, false);
                    }
                }
                boolean consume = true;
                if (FileUtil.exists(dst)) {
                    if (overwrite) {
                        FileUtil.delete(dst);
                    } else {
                        // An existing file is kept, but its entry is still read below so that its
                        // bytes are consumed before moving on.
                        consume = false;
                    }
                }

                LongInputStream is = entry.stream();
                if (terminator != null) {
                    // Only update() does anything: it passes progress to the terminator, whose
                    // exception ends the copy. abort() always answers false.
                    ProgressMonitoredInputStream pis = new ProgressMonitoredInputStream(new ProgressMonitor() {
                        @Override
                        public boolean abort() {
                            return false;
                        }

                        @Override
                        public void begin(int task, long itemTotal) {
                        }

                        @Override
                        public void beginMultiPart(int task, long total) {
                        }

                        @Override
                        public void end(int task) {
                        }

                        @Override
                        public void endMultiPart(int task) {
                        }

                        @Override
                        public void update(long itemProgress) throws Throwable {
                            terminator.checkIfTerminatedProcessed(itemProgress);
                        }
                    }, is, true);
                    is = pis;
                }
                if (consume) {
                    StreamCopy.copy(is, dst);
                    // The count includes only files actually written, not directories or skipped
                    // entries.
                    nb++;
                } else {
                    StreamCopy.copy(is, new NullOutputStream());
                }
                // Permissions are applied to dst whether it was just written or already existed.
                if (readOnly) {
                    dst.setReadOnly();
                } else if (writableByAll) {
                    FileUtil.setReadWriteForAll(dst, false);
                }
                if (terminator != null) {
                    terminator.checkIfTerminatedAfterEntry();
                }
            }
            entry = archive.next();
        }
        return nb;
    }

    /**
     * Resolves name under dir and compares canonical paths, so "../x" or a symlinked escape
     * throws. Path.startsWith compares whole segments, so "/out2/f" is not treated as inside
     * "/out". A null dir is compared against the current directory.
     */
    private static File entryFile(File dir, String name) throws IOException {
        File dst = new File(dir, name);
        File base = (dir == null ? new File("") : dir).getCanonicalFile();
        if (!dst.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new IOException("Archive entry '" + name + "' resolves outside the extraction directory");
        }
        return dst;
    }

}
