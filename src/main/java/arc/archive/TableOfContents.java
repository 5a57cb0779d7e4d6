/*
 * A mutable holder for an archive's table of contents. It keeps the type, version, creation time,
 * file count, uncompressed size, a CRC flag, metadata text and the list of entries. Every field is
 * set on its own, and nothing here checks that the file count or size match the entries. Until a
 * setter is called, type, created and metadata are null, and the numbers are zero.
 */
package arc.archive;

import arc.mime.MimeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableOfContents {

    private MimeType _type;
    private int _version;
    private Date _created;
    private long _fileCount;
    private long _uncompressedSize;
    private boolean _crc;
    private String _metadata;

    private List<TableOfContentsEntry> entries;

    public TableOfContents() {
        _type = null;
        _version = 0;
        _created = null;
        _fileCount = 0;
        _uncompressedSize = 0;
        _crc = false;
        _metadata = null;

        // Starts with an empty, modifiable list, so entries() returns null only if setEntries was
        // given null.
        this.setEntries(new ArrayList<TableOfContentsEntry>());
    }

    public MimeType type() {
        return _type;
    }

    public void setType(MimeType type) {
        _type = type;
    }

    public int version() {
        return _version;
    }

    public void setVersion(int version) {
        _version = version;
    }

    public Date created() {
        return _created;
    }

    public void setCreated(Date created) {
        _created = created;
    }

    public long fileCount() {
        return _fileCount;
    }

    public void setFileCount(long fileCount) {
        _fileCount = fileCount;
    }

    public long uncompressedSize() {
        return _uncompressedSize;
    }

    public void setUncompressedSize(long size) {
        _uncompressedSize = size;
    }

    public boolean crc() {
        return _crc;
    }

    public void setCrc(boolean crc) {
        _crc = crc;
    }

    public String metadata() {
        return _metadata;
    }

    public void setMetadata(String meta) {
        _metadata = meta;
    }

    public List<TableOfContentsEntry> entries() {
        // Returns the list itself, so adding to it changes this table.
        return entries;
    }

    public void setEntries(List<TableOfContentsEntry> entries) {
        // Keeps the list given rather than a copy, so later changes by the caller show up here.
        this.entries = entries;
    }

}
