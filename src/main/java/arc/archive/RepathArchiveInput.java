/*
 * Passes calls through to another archive input, but puts a path in front of every entry name and
 * drops meta data. next wraps each entry from the inner input. position, canReset, reset and close
 * act on the inner input.
 */
package arc.archive;

import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

public class RepathArchiveInput extends ArchiveInput {

    private ArchiveInput _ain;
    private String _path;

    public RepathArchiveInput(ArchiveInput ain, String path) {
        _ain = ain;
        _path = path;
    }

    @Override
    public String mimeType() {
        return _ain.mimeType();
    }

    @Override
    public String meta() {
        // The inner input's meta data is not passed on; both meta forms return null.
        return null;
    }

    @Override
    public XmlDoc.Element metaXml() throws Throwable {
        return null;
    }

    @Override
    public Entry next(boolean loop) throws Throwable {
        // loop is passed on to the inner input, unlike MultiArchiveInput.
        Entry e = _ain.next(loop);
        if (e == null) {
            return null;
        }
        return new ArchiveEntry(e, _path);
    }

    @Override
    public long position() throws Throwable {
        return _ain.position();
    }

    @Override
    public boolean canReset() {
        return _ain.canReset();
    }

    @Override
    public boolean reset() throws Throwable {
        return _ain.reset();
    }

    @Override
    public void close() throws Throwable {
        _ain.close();
    }

    /**
     * A view of an entry that changes only its name; every other value comes from the wrapped
     * entry.
     */
    private static class ArchiveEntry implements Entry {

        private Entry _e;
        private String _path;

        public ArchiveEntry(Entry e, String path) {
            _e = e;
            _path = path;
        }

        @Override
        public boolean isDirectory() {
            return _e.isDirectory();
        }

        @Override
        public String name() {
            // The prefix is joined with a slash, so path docs and entry a/b.txt give docs/a/b.txt.
            // A path that already ends in a slash gives a double slash.
            return _path + "/" + _e.name();
        }

        @Override
        public String mimeType() {
            return _e.mimeType();
        }

        @Override
        public long size() {
            return _e.size();
        }

        @Override
        public LongInputStream stream() throws Throwable {
            return _e.stream();
        }

    }

}
