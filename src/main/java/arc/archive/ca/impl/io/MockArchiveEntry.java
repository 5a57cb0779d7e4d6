/*
 * Archive entry with a fixed path, MIME type and size given at construction. It has no content
 * stream and never reports itself as a directory.
 */
package arc.archive.ca.impl.io;

import arc.archive.ArchiveInput;
import arc.streams.LongInputStream;

public class MockArchiveEntry implements ArchiveInput.Entry {

    private String _type;
    private String _path;
    private long _size;
    
    public MockArchiveEntry(String path, String type, long size) {
        _path = path;
        _type = type;
        _size = size;
    }

    @Override
    public String name() {
        return _path;
    }
    
    @Override
    public String mimeType() {
        return _type;
    }

    @Override
    public long size() {
        return _size;
    }

    @Override
    public LongInputStream stream() throws Throwable {
        // Always null, so callers cannot read any content from this entry.
        return null;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
