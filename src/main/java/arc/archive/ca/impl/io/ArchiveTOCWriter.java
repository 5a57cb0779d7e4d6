/*
 * Buffers table-of-contents records for finished archive entries and writes them into the archive
 * in batches of at most maxEntries, each batch as one TOC block. The ArchiveWriter writes each
 * block's header with the offset of the previous block, so the blocks form a chain that leads
 * backwards from the newest. complete() flushes what remains and then writes a final block holding
 * the last TOC offset, the total uncompressed size and the entry count. Only add is synchronized.
 */
package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Entry;
import arc.archive.ca.impl.io.toc.TOCEntry;
import arc.io.DataIo;
import arc.mime.MimeType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ArchiveTOCWriter {
    
    /**
     * Holds an entry's MIME type and path as UTF-8 bytes, converted once so that writeTOC can sum
     * their lengths before writing and then reuse the same bytes.
     */
    private static class MimeAndPath {
        
        private byte[] _mime;
        private byte[] _path;
        
        public MimeAndPath(MimeType mt, String path) throws Throwable {
            
            if (mt == null) {
                _mime = null;
            }
            else {
                _mime = mt.name().getBytes("utf8");
            }
            
            _path = path.getBytes("utf8");
        }
        
        public byte[] mimeType() {
            return _mime;
        }
        
        public int mimeTypeLength() {
            if (_mime == null) {
                return 0;
            }
            
            return _mime.length;
        }
        
        public byte[] path() {
            return _path;
        }
        
        public int pathLength() {
            return _path.length;
        }
        
        /**
         * Variable part of one TOC record; with a null MIME type only the path bytes count.
         */
        public int length() {
            if (_mime == null) {
                return _path.length;
            }
            
            return _mime.length + _path.length;
        }
    }
    
    private ArchiveWriter _w;
    private List<TOCEntry> _entries;
    private int _maxEntries;
    private long _lastTOCOffset;
    
    public ArchiveTOCWriter(ArchiveWriter w, int maxEntries) {
        _w = w;
        _entries = new LinkedList<TOCEntry>();
        _maxEntries = maxEntries;
        // -1 means no TOC block has been written yet, so the first block's back-link is -1.
        _lastTOCOffset = -1;
    }
    
    public synchronized void add(Entry e, 
                                 long startOffset, 
                                 long endOffset,
                                 long size) throws Throwable {

        // A full buffer is written out before the new entry is added, so no batch exceeds
        // maxEntries; with 1000, the 1001st add writes the first 1000.
        if (_entries.size() == _maxEntries) {
            flush();
        }
        
        _entries.add(new TOCEntry(e, startOffset, endOffset, size));
    }
    
    public void flush() throws Throwable {
        if (_entries.isEmpty()) {
            return;
        }
        
        writeTOC();
        _entries.clear();
    }
    
    /**
     * Call once, after the last add; if no entry was ever added, the final block records -1 as the
     * last TOC offset.
     */
    public void complete(long size, long files) throws Throwable {
        
        flush();
        writeLastTOC(size, files);
    }
    
    /**
     * Runs in two passes: the first converts strings and sums record sizes so startTOC can write
     * the block length up front, and the second writes each 40-byte fixed record followed by its
     * bytes. For example, a 9-byte MIME type and a 10-byte path give a 59-byte record.
     */
    private void writeTOC() throws Throwable {
        
        int tocSize = 0;
        List<MimeAndPath> ents = new ArrayList<MimeAndPath>(_entries.size());
        for (TOCEntry te: _entries) {
            MimeAndPath map = new MimeAndPath(te.entry().type(), te.entry().path());
            ents.add(map);
            tocSize += (40 + map.length());
        }
        
        // The returned start offset of this block becomes the back-link written into the next
        // block.
        _lastTOCOffset = _w.startTOC(ents.size(), tocSize, _lastTOCOffset);
        byte[] tocEntry = new byte[40];
        int i = 0;
        for (TOCEntry te: _entries) {
            Entry e = te.entry();
            long startOffset = te.startOffset();
            long endOffset = te.endOffset();
            // ents was filled in the same iteration order, so index i pairs each entry with its
            // own bytes.
            MimeAndPath map = ents.get(i++);
            
            DataIo.writeLong(tocEntry, 0, e.id());
            DataIo.writeLong(tocEntry, 8, startOffset);
            DataIo.writeLong(tocEntry, 16, endOffset);
            DataIo.writeLong(tocEntry, 24, te.size());
            DataIo.writeInt(tocEntry, 32, map.mimeTypeLength());
            DataIo.writeInt(tocEntry, 36, map.pathLength());
            
            _w.write(tocEntry, 0, 40);
            // A MIME length of 0 in the record means no MIME bytes follow.
            if (map.mimeType() != null) {
                _w.write(map.mimeType(), 0, map.mimeTypeLength());
            }
            _w.write(map.path(), 0, map.pathLength());
        }
    }
    
    /**
     * 24-byte payload: last TOC block offset, total uncompressed size and entry count.
     */
    private void writeLastTOC(long size, long files) throws Throwable {
        byte[] b = new byte[24];
        DataIo.writeLong(b, 0, _lastTOCOffset);
        DataIo.writeLong(b, 8, size);
        DataIo.writeLong(b, 16, files);
        
        _w.writeLastTOC(b, 0, b.length);
    }
}
