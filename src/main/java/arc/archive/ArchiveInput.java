package arc.archive;

import arc.archive.filter.Filter;
import arc.streams.LongInputStream;
import arc.utils.Path;
import arc.xml.XmlDoc;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Position-based reads are built on next(): get() counts forward from position() and resets when
 * asked to go back, so subclasses must keep _pos in step through incPosition() or setPosition().
 */
public abstract class ArchiveInput {

    /**
     * Allow only for the traversal through entries one-by-one.
     */
    public static final int ACCESS_SEQUENTIAL = 1;

    /**
     * Allow random access to the entries.
     */
    public static final int ACCESS_RANDOM = 2;

    /**
     * Interface definition for individual entries contained in an
     * {@link ArchiveInput}.
     * 
     *
     */
    public interface Entry {
        /**
         * Return the name of this entry.
         * 
         * @return
         */
        String name();

        /**
         * Return the MIME type of this entry.
         * 
         * @return
         */
        String mimeType();

        /**
         * Return the size of this entry, or -1 if it is not known.
         * 
         * @return
         */
        long size();

        /**
         * Return an InputStream for the content of this entry.
         * 
         * @return The InputStream.
         * @throws Throwable
         */
        LongInputStream stream() throws Throwable;

        /**
         * Return true if this is a directory entry. False means that this
         * entry represents one or more entries as a single file. Content may
         * be available.
         * 
         * @return True if a directory entry
         */
        boolean isDirectory();

    }

    /**
     * The entry most recently returned by get(), cleared when get() resets the archive.
     */
    private Entry _e = null;
    private long _pos = 0;

    protected void incPosition() {
        _pos++;
    }

    protected void setPosition(long pos) {
        _pos = pos;
    }

    /**
     * @return Get the mime type of the totality of this archive.
     */
    public abstract String mimeType();

    /**
     * @return Return any meta-information about the archive.
     */
    public abstract String meta();

    /**
     * Return any meta-information about the archive as an xml element. The
     * value of the meta may be null.
     * 
     * @return Meta-information (null if there is none!).
     * @throws Throwable
     */
    public abstract XmlDoc.Element metaXml() throws Throwable;

    /**
     * Does this archive have an (embedded) TOC? This overall test based on the
     * support of an embedded TOC and if one exists. If it does exist, this
     * method should return true.
     * 
     * @return True if a table of contents exists.
     */
    public boolean hasTableOfContents() {
        return false;
    }

    /**
     * Return the next entry in the archive as input, or null if there are no
     * further entries.
     * 
     * @return The next ArchiveEntry or null
     */
    public Entry next() throws Throwable {
        return next(false);
    }

    /**
     * Can this archive be reset?
     * 
     * @return
     */
    public abstract boolean canReset();

    /**
     * Reset the archive back to the beginning.
     * 
     * @return True if reset was possible, False otherwise.
     * @throws Throwable
     */
    public abstract boolean reset() throws Throwable;

    /**
     * Return the current position in the archive table of contents.
     * 
     * @return Position (starting at zero)
     */
    public long position() throws Throwable {
        return _pos;
    }

    /**
     * Count and return the number of entries in the archive stream. If the
     * archive cannot be reset, then the method will return -1.
     * 
     * @return The number of entries.
     */
    public long nbEntries() throws Throwable {
        return nbEntries(true);
    }

    /**
     * Return the number of entries in the archive stream. If the given boolean
     * value is 'true', the archive is reset and the entries are counted - this
     * may be expensive as it requires access to the stream. If the given
     * boolean value is 'false', or the archive cannot be reset, -1 is
     * returned.
     * 
     * @param exact
     *            Should the entries be counted?
     * @return The number of entries, or -1.
     */
    public long nbEntries(boolean exact) throws Throwable {
        // The inexact form never counts, so callers get -1 without touching the stream.
        if (!exact) {
            return -1;
        }
        // Counting consumes the whole archive, so it can only start from a reset.
        if (!this.reset()) {
            return -1;
        }
        // The count is held in an int, while the return type is long.
        int nb = 0;
        Entry e = this.next(false);
        while (e != null) {
            nb++;
            e = this.next(false);
        }
        return nb;
    }

    /**
     * Get an array of everything in the archive. The names and document
     * numbers may be retrieved to make a content tree. If the archive does not
     * contain any embedded contents, the method should return null.
     * 
     * @return Array of objects contained within this archive or null.
     * @throws Throwable
     */
    public TableOfContentsEntry[] tableOfContents() throws Throwable {
        return tableOfContents(null);
    }

    /**
     * Get an array of everything in the archive. The names and document
     * numbers may be retrieved to make a content tree. If the archive does not
     * contain any embedded contents, the method should return null. This method
     * starts at doc offset 'start' and fetches up to 'nb' entries.
     * 
     * @param start
     *            The offset start position.
     * @param nb
     *            The number of entries to fetch.
     * @return Array of objects contained within this archive or null.
     * @throws Throwable
     */
    public TableOfContentsEntry[] tableOfContents(long start, int nb)
            throws Throwable {
        return tableOfContents(null, start, nb);
    }

    /**
     * Get an array of entries matching a filter. If the archive does not
     * contain any embedded contents, the method should return null.
     * 
     * @param f
     *            The filter to apply
     * @return Array of objects contained within this archive or null.
     * @throws Throwable
     */
    public TableOfContentsEntry[] tableOfContents(Filter f) throws Throwable {
        return tableOfContents(f, 0, Integer.MAX_VALUE);
    }

    /**
     * Get an array of entries matching a filter. If the archive does not
     * contain any embedded contents, the method should return null. This method
     * starts at doc offset 'start' and fetches up to 'nb' entries.
     * 
     * @param f
     *            The filter to apply
     * @param start
     *            The offset start position.
     * @param nb
     *            The number of entries to fetch.
     * @return Array of objects contained within this archive or null.
     * @throws Throwable
     */
    public TableOfContentsEntry[] tableOfContents(Filter f, long start,
            int nb) throws Throwable {
        // Left null until the first match, so an archive with no matching entries gives null
        // rather than an empty array.
        ArrayList<TableOfContentsEntry> names = null;
        // start and the sum are longs, so the default nb of Integer.MAX_VALUE cannot overflow the
        // bound for small starts.
        for (long i = start; i < (start + nb); i++) {
            Entry ae = this.get(i);
            // A null entry means the end of the archive, which can come before nb entries have
            // been read.
            if (ae == null) {
                break;
            }
            String name = ae.name();
            if (f == null || f.matches(ae)) {
                if (names == null) {
                    names = new ArrayList<TableOfContentsEntry>();
                }
                names.add(new TableOfContentsEntry(i, name, ae.mimeType(),
                        ae.size()));
            }
        }
        if (names == null) {
            return null;
        }
        return names.toArray(new TableOfContentsEntry[names.size()]);
    }

    /**
     * Visit the table of contents of the archive passing each entry (with doc
     * number) through a TableOfContentsVisitor.
     * 
     * @param v
     *            A visitor.
     * @throws Throwable
     */
    public void visitTableOfContents(TableOfContentsVisitor v)
            throws Throwable {
        this.visitTableOfContents(v, 0, Long.MAX_VALUE);
    }

    /**
     * Visit the table of contents of the archive passing each entry (with doc
     * number) through a TableOfContentsVisitor. This method starts at doc
     * offset 'start' and fetches up to 'nb' entries.
     * 
     * @param v
     *            A visitor.
     * @param start
     *            The offset start position.
     * @param nb
     *            The number of entries to fetch.
     * @throws Throwable
     */
    public void visitTableOfContents(TableOfContentsVisitor v, long start,
            long nb) throws Throwable {
        // Long.MAX_VALUE means "no limit" and is kept as it is, because start + nb would overflow
        // and end the loop at once.
        long end = (nb == Long.MAX_VALUE ? nb : (start + nb));
        for (long i = start; i < end; i++) {
            Entry ae = this.get(i);
            if (ae == null) {
                break;
            }
            // A visitor returning false stops the walk early.
            if (!v.visit(new TableOfContentsEntry(i, ae.name(), ae.mimeType(),
                    ae.size()))) {
                break;
            }
        }
    }

    /**
     * A flag to say if the streams returned by this archive can be duplicated.
     * This will be required if the stream of an entry is to be stored
     * somewhere.
     * 
     * @return
     */
    public boolean canStreamsBeDuplicated() {
        return false;
    }

    /**
     * Return the next entry in the archive as input, or null if there are no
     * further entries. Adding a boolean value means that this method can be
     * used periodically to determine if there are further entries in the
     * archive in the same way that the iterator works in the Java collection
     * framework.
     * 
     * @return The next ArchiveEntry or null.
     */
    public abstract Entry next(boolean peekAhead) throws Throwable;

    /**
     * Return the entry by name or null if it is not present in the archive.
     * All names are assumed to be absolute.
     * 
     * @param name
     *            The path of the entry
     * @return The named entry or null
     * @throws Throwable
     */
    public Entry entry(String name) throws Throwable {
        // Both sides are made absolute and compared ignoring case, so "a/B.txt" matches
        // "/A/b.txt".
        name = Path.convertToAbsolute(name, '/');
        Entry e = next(true);
        if (e == null) {
            return null;
        }
        String ename = Path.convertToAbsolute(e.name(), '/');
        // The most common case is a match as the first entry, but best be
        // thorough
        if (ename.equalsIgnoreCase(name)) {
            return e;
        }
        // The first entry seen is passed on as the stop marker, so the search ends when that entry
        // comes round again instead of running forever.
        closeEntry();
        return seekToNamedEntry(name, ename);
    }

    /**
     * Search to the named entry if it is present in the archive and return its
     * body as an entry. Stop when entry is reached, or at the end of the archive.
     * 
     * @param name
     *            The path of the entry
     * @param until
     *            Finish when this entry is found
     * @return The named entry or null
     * @throws Throwable
     */
    protected Entry seekToNamedEntry(String name, String until)
            throws Throwable {
        // Each entry that does not match is closed before the next one is read, and the stop
        // marker itself is also closed before null is returned. An input that does not wrap round
        // returns null at its end, which stops the search as the stop marker does.
        Entry ce = next(true);
        String ceName = (ce == null) ? until : Path.convertToAbsolute(ce.name(), '/');
        while (!ceName.equalsIgnoreCase(until)) {
            if (ceName.equalsIgnoreCase(name)) {
                return ce;
            }
            closeEntry();
            ce = next(true);
            ceName = (ce == null) ? until : Path.convertToAbsolute(ce.name(), '/');
        }
        closeEntry();
        return null;
    }

    /**
     * Return the first subsequent entry in the archive to match the given
     * filter. Returns null if no more entries in archive match.
     * 
     * @param filter
     *            A filter used to select entries.
     * @return The next entry matching this filter, or null if there are no
     *         further entries in the archive matching the filter.
     * @throws Throwable
     */
    public Entry next(Filter filter) throws Throwable {
        return next(filter, false);
    }

    /**
     * Return the first subsequent entry in the archive to match the given
     * filter. Returns null if no more entries in archive match. The archive
     * will loop if requested.
     * 
     * @param filter
     *            A filter used to select entries.
     * @param loop
     *            Enter loop mode.
     * @return The next entry matching this filter, or null if there are no
     *         further entries in the archive matching the filter.
     * @throws Throwable
     */
    public Entry next(Filter filter, boolean loop) throws Throwable {
        // The loop flag is passed as the peek-ahead argument of next(boolean).
        Entry e = next(loop);
        while (e != null) {
            if (filter.matches(e)) {
                return e;
            }
            e = next(loop);
        }
        return null;
    }

    /**
     * Return an input stream for the archive entry at the given position or
     * null if there is no such entry.
     * 
     * @param position
     *            The position of the entry in the archive.
     * @return An input stream for the entry or null if there is no entry.
     * @throws Throwable
     */
    public LongInputStream openInputStream(long position) throws Throwable {
        Entry e = get(position);
        if (e == null) {
            return null;
        }
        return e.stream();
    }

    /**
     * Return a seekable input stream for the archive entry at the given
     * position or null if there is no such entry. A seekable input stream
     * provides a seek method and discoverability of length via the length()
     * method.
     * 
     * @param position
     *            The position of the entry in the archive.
     * @return An input stream for the entry or null if there is no entry.
     * @throws Throwable
     */
    public LongInputStream openRandomAccessInputStream(long position)
            throws Throwable {
        // Copied into a final local so the anonymous source below can capture it.
        final long pos = position;
        Entry e = get(pos);
        if (e == null) {
            return null;
        }
        // The source looks the entry up again by position on every call, so a seekable stream can
        // reopen it from the start; this goes through get() and may reset the archive.
        ArchiveInputSource ais = new ArchiveInputSource() {
            @Override
            public LongInputStream openInputStream() throws IOException {
                try {
                    Entry e = get(pos);
                    if (e == null) {
                        return null;
                    }
                    return e.stream();
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IOException(t);
                }
            }
        };
        long size = e.size();
        // A size of -1 means the entry length is unknown, so the unsized stream is used.
        if (size == -1) {
            return new ArchiveSeekableUnsizedInputStream(ais, e.stream());
        } else {
            return new ArchiveSeekableSizedInputStream(ais, e.stream());
        }
    }

    /**
     * Get an entry by location in the archive. This method automatically
     * resets the archive if the location is before the current position.
     * 
     * @param pos
     *            The location in the archive
     * @return The next entry, or null if no entry is present.
     * @throws Throwable
     */
    public Entry get(long pos) throws Throwable {
        // Asking for an earlier position needs a reset, and an archive that cannot reset fails
        // here.
        if (pos < position()) {
            if (!reset()) {
                throw new Exception(
                        "Archive is not random access - cannot retrieve entry before current position.");
            }
            _e = null;
        }
        long pp = position();
        // A negative position is treated as the start.
        if (pp < 0) {
            pp = 0;
        }
        // With the position at 2 and pos at 5, three entries are skipped and the next one read is
        // returned.
        long nbSeek = pos - pp;
        Entry e = null;
        for (long i = 0; i < nbSeek; i++) {
            e = next();
            if (e == null) {
                return null;
            }
        }
        _e = next();
        return _e;
    }

    /**
     * Close the current entry
     * 
     * @throws Throwable
     */
    public void closeEntry() throws Throwable {
    }

    /**
     * Close the archive. Do not forget to call this method to release any
     * resources held by the archive.
     */
    public void close() throws Throwable {
    }

    /**
     * Discard remaining content in an stream.
     * 
     * @param is
     *            The input stream.
     * @throws Throwable
     */
    public static void discardToEndOfStream(LongInputStream is)
            throws Throwable {
        // Skips only what remaining() reports, so a stream with 0 or a negative remainder is left
        // alone.
        long remain = is.remaining();
        if (remain > 0) {
            is.skip(remain);
        }
    }

}
