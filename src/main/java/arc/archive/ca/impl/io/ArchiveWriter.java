package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.clock.SystemClock;
import arc.io.DataIo;
import arc.utils.AbortCheck;
import arc.utils.ListUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Writes the archive on a separate writer thread. Producers queue chunks through consume(), and
 * the queue is bounded by maxQueueSize. All waiting and notification uses this object's monitor.
 */
public class ArchiveWriter implements Consumer {

    //
    // Archive Block Types 
    //
    public final static int TYPE_CHUNK_FIRST = 1;
    public final static int TYPE_CHUNK = 2;
    public final static int TYPE_CHUNK_LAST = 3;
    public final static int TYPE_TOC = 4;
    public final static int TYPE_TOC_LAST = 5;
    
    // Default maximum number of queued chunks
    public final static int DEFAULT_MAX_QUEUE_SIZE = 20;
    
    // Stream for writing archive to
    private OutputStream _os;
    
    // Current offset... where we have written so far
    private long _offset;
    
    // pointer to first chunk of entry
    private long _eoffset;
    
    // Length of current entry
    private long _esize;
    
    // Buffer used for writing block headers
    private byte[] _header;
    
    // tells about where lists of archive entries are located
    // in the archive
    private ArchiveTOCWriter _toc;
    
    // Should we do CRC on content?
    private CRC32 _crc;
    
    // Any optional meta data to get written to
    // archive
    private String _meta;
    
    // Chunks that need to get written
    // Chunks at position 0 being first 
    // in the list...  TODO ... Should we have separate list
    // for 'first-chunks' vs rest?  If all first chunks have been
    // written should we dequeue them?
    private List<Chunk> _chunks;
    
    // Set by the writer to tell writer task that all
    // work is done.
    private boolean _finished;
    
    // Is there an error writing output?
    private Throwable _error;
    
    // Tells if the WriterTask has been activated or not
    private boolean _writerActive;
    
    // Charset used to convert the metadata and entry paths
    private Charset _cs;
    
    // We limit this queue to the passed value...
    private int _maxQueueSize;
    
    // Num Entries in this archive...
    private long _nbEntries;
    
    // Amount of uncompressed data in archive
    private long _totalUncompressed;
    
    // listeners of writer errors
    private List<ConsumerErrorListener> _cels;
    
    public ArchiveWriter(OutputStream os) {
        this(os, true);
    }
    
    public ArchiveWriter(OutputStream os, boolean genCRC) {
        _os = os;
        _offset = 0;
        _eoffset = 0;
        // Sized for the largest block header: 52 bytes for a first-chunk header that includes a
        // CRC.
        _header = new byte[52];
        // At most 1000 entries go into each TOC block.
        _toc = new ArchiveTOCWriter(this, 1000);
        
        // If we write CRC info another 8 bytes to buffer...
        _crc = genCRC ? new CRC32() : null;
        _meta = null;
        _chunks = new LinkedList<Chunk>();
        _finished = false;
        _error = null;
        _writerActive = false;
        _cs = null;
        
        _maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
        _nbEntries = 0;
        _totalUncompressed = 0;
    }
    
    public synchronized void setMaxQueueSize(int max) {
        _maxQueueSize = max;
    }
    
    public void setMeta(String meta) {
        _meta = meta;
    }
        
    @Override
    public void begin() throws Throwable {
        // Must be set before writeHeader and before the writer thread starts, because both encode
        // strings with it.
        _cs = Charset.forName("UTF8");
        
        writeHeader(_meta);
        
        // Set before the thread starts so that a waitForWriterToTerminate called straight
        // afterwards still waits for it.
        _writerActive = true;
        Thread t = new Thread(new WriterTask(this), "Archive Writer");
        t.start();
    }
    
    private void writeHeader(String metadata) throws Throwable {
        
        int bidx = 0;
        // File header: a long constant, a version int, a creation time, a CRC flag byte and the
        // metadata length, followed by the metadata bytes.
        bidx = DataIo.writeLong(_header, bidx, 132623518077183L);
        bidx = DataIo.writeInt(_header, bidx, 3L);
        bidx = DataIo.writeLong(_header, bidx, SystemClock.currentTimeMillis());
        bidx = DataIo.writeBooleanAsByte(_header, bidx, _crc != null);
        
        byte[] meta = metadata == null ? null : metadata.getBytes(_cs);
        if (meta == null) {
            bidx = DataIo.writeInt(_header, bidx, 0);
        }
        else {
            bidx = DataIo.writeInt(_header, bidx, meta.length);
        }
        
        write(_header, 0, bidx);
        
        if (meta != null) {
            write(meta, 0, meta.length);
        }
    }
    
    @Override
    public synchronized void consume(Chunk c, AbortCheck ac) throws Throwable {

        // return if it has been aborted
        if (ac != null && ac.hasBeenAborted()) {
            return;
        }
        
        // If has been an error writing problem don't accept
        // more chunks for processing...
        if (_error != null) {
            // Once a write has failed, every later chunk is refused with the same error.
            throw _error;
        }
        
        // If we are at max of list... sleep till there is
        // room for another entry...
        while (_chunks.size() >= _maxQueueSize) {
            try {
                wait();
            }
            catch (Throwable t) {
            }
            
            // If error has occured throw it up
            if (_error != null) {
                throw _error;
            }
        }
        
        // add chunk to end of list
        _chunks.add(c);
        
        // Tell writer there is another chunk
        if (_chunks.size() == 1) {
            // The writer only waits when the queue is empty, so a wake-up is needed only on the
            // transition from empty to one chunk.
            notify();
        }
    }
    
    @Override
    public void discardAll(Chunk c) {
        // Nothing todo
    }
    
    @Override
    public void end() throws Throwable {
        // Wait for the writer task to notice it is done
        waitForWriterToTerminate();
        
        // Report any write error
        if (_error != null) {
            throw _error;
        }
        
        // Totals are taken here only once the writer thread has stopped changing them.
        _toc.complete(_totalUncompressed, _nbEntries);
    }

    public void close() throws Throwable {
        if (_os != null) {
            _os.close();
            _os = null;
        }
    }
    
    /**
     * Writes the entry's opening block and marks it as the entry's start offset for the TOC.
     */
    private void writeFirstChunk(Chunk c) throws Throwable {
        
        _nbEntries++;
        _totalUncompressed += c.uncompressedLength();
        
        // Setup entry length
        _esize = c.uncompressedLength(); 
        
        // Get path (metadata)...
        byte[] utf = c.entry().path().getBytes(_cs);
        
        // Length of the block...
        // +4 for first 32 bit len
        // +4 for second 32 bit len
        // +8 for 64 bit ent id
        // +8 for 64 bit chunk id
        // +8 for 64 bit orig file size
        // +4 for 32 bit trans type
        // +4 for 32 bit uncompressed len
        // +4 For entry path len
        int len = (_crc == null) ? 44 : 52;
        len += utf.length;
        len += c.length();
        
        DataIo.writeInt(_header, 0, TYPE_CHUNK_FIRST);
        DataIo.writeInt(_header, 4, len);
        DataIo.writeLong(_header, 8, c.entry().id());
        DataIo.writeLong(_header, 16, c.id());
        DataIo.writeLong(_header, 24, c.entry().size());
        DataIo.writeInt(_header, 32, c.transformType());
        DataIo.writeInt(_header, 36, c.uncompressedLength());
        DataIo.writeInt(_header, 40, utf.length);
        
        // If we are adding CRC, on first chunk write
        if (_crc != null) {
            _crc.reset();
            long crc = c.compute(_crc);
            DataIo.writeLong(_header, 44, crc);
        }
        
        // Captured before any header byte is written, so the TOC start offset points at the block
        // type.
        _eoffset = _offset;
        if (_crc == null) {
            write(_header, 0, 44);
        }
        else {
            write(_header, 0, 52);
        }
        
        // Path of the entry
        write(utf, 0, utf.length);
        
        if (c.haveData()) {
            write(c.data(), c.length());
        }
        else {
            // TODO This is ugly...
            // No data in first block... for memory reasons
            // We can not cache all that data...   Meaning..
            // we don't know the current length of the chunk..
            // So just update the TOC with where we are now.
            _toc.add(c.entry(), _eoffset, _offset, _esize);
        }
    }
    
    private void writeChunk(Chunk c) throws Throwable {
        
        _totalUncompressed += c.uncompressedLength();
        
        // Increase total size of the entry...
        _esize += c.uncompressedLength();
        
        // Length of the block
        // +4 for first 32 bit len
        // +4 for second 32 bit len
        // +8 for 64 bit ent id
        // +8 for 64 bit chunk id
        // +4 for 32 transform type
        // +4 for 32 uncompressed len
        int len = (_crc == null) ? 32 : 40;
        len += c.length();
        
        DataIo.writeInt(_header, 0, TYPE_CHUNK);
        DataIo.writeInt(_header, 4, len);
        DataIo.writeLong(_header, 8, c.entry().id());
        DataIo.writeLong(_header, 16, c.id());
        DataIo.writeInt(_header, 24, c.transformType());
        DataIo.writeInt(_header, 28, c.uncompressedLength());
        
        if (_crc != null) {
            _crc.reset();
            long crc = c.compute(_crc);
            DataIo.writeLong(_header, 32, crc);
        }
        
        if (_crc == null) {
            write(_header, 0, 32);
        }
        else {
            write(_header, 0, 40);
        }
        
        write(c.data(), c.length());
    }
    
    private void writeLastChunk(Chunk c) throws Throwable {
        // Length of block
        // +4 for type len
        // +4 for this blocks len
        // +8 for entry id
        // +8 for chunk id
        int len = 24;
        
        DataIo.writeInt(_header, 0, TYPE_CHUNK_LAST);
        DataIo.writeInt(_header, 4, len);
        DataIo.writeLong(_header, 8, c.entry().id());
        DataIo.writeLong(_header, 16, c.id());
        write(_header, 0, 24);
        
        // The TOC end offset is taken after the last-chunk block, so the entry's range covers all
        // of its blocks.
        _toc.add(c.entry(), _eoffset, _offset, _esize);
    }
    
    protected long startTOC(int nbEntries, int tocSize, long lastTOCOffset) 
        throws IOException {
        
        // Returns the offset where this TOC block begins, so later blocks can link back to it.
        long coff = _offset;
        
        // +4 for 32bit type
        // +4 for 32bit len
        // +8 for last toc offset
        // +4 for 32bit number of entries
        int headerLen = tocSize + 20;
        DataIo.writeInt(_header, 0, TYPE_TOC);
        DataIo.writeInt(_header, 4, headerLen);
        DataIo.writeLong(_header, 8, lastTOCOffset);
        DataIo.writeInt(_header, 16, nbEntries);
        write(_header, 0, 20);
        
        return coff;
    }
    
    protected long writeLastTOC(byte[] data, int off, int length) throws IOException {
        
        long coff = _offset;
        
        // +4 for 32bit type
        // +4 for 32bit len
        int headerLen = length;
        DataIo.writeInt(_header, 0, TYPE_TOC_LAST);
        DataIo.writeInt(_header, 4, headerLen);
        write(_header, 0, 8);
        write(data, off, length);
        
        return coff;
    }
    
    /**
     * Writes up to length bytes taken in order from the buffers. The last buffer used may be only
     * partly written.
     */
    protected void write(List<byte[]> data, int length) throws IOException {
        
        int remain = length;
        for (byte[] b: data) {
            int bsize = remain;
            if (bsize > b.length) {
                bsize = b.length;
            }
            
            write(b, 0, bsize);
            remain -= bsize;
        }
    }
    
    protected void write(byte[] data, int off, int length) throws IOException {
        try {
            _os.write(data, off, length);
            // The offset advances only after a successful write, so it always matches the bytes
            // actually emitted.
            _offset += length;
        }
        catch (IOException ioe) {
            // TODO Should we just do a throw here, and have
            // write chunks catch and then cause call back...
            throw ioe;
        }
    }
    
    /**
     * Returns null only once the queue is empty and end has set the finished flag.
     */
    private synchronized Chunk next() {
        
        // if no other chunk is ready, wait till we have one
        // or no more chunks will be queued...
        while (_chunks.isEmpty()) {
            // If no more chunks will be queued
            // return null since there are no more.
            if (_finished) {
                return null;
            }
            
            // Wait for a chunk to get queued up...
            try {
                wait();
            }
            catch (Throwable t) {
                // ignore and continue trying 
                // to find a chunk
            }
        }
        
        // remove first chunk
        Chunk c = _chunks.remove(0);
        // The queue has just dropped below its limit, so blocked producers can be woken.
        if (_chunks.size() == (_maxQueueSize - 1)) {
            notifyAll();
        }
        
        return c;
    }
    
    protected void writeChunks() {
        for (Chunk c = next(); c != null; c = next()) {
            
            try {
                writeChunkNow(c);
            }
            catch (Throwable t) {
                setWriteError(t);
                notifyOfWriteError(t);
                break;
            }
        }
        
        writerHasTerminated();
    }
    
    private void writeChunkNow(Chunk c) throws Throwable  {
        // if the first chunk of file 
        // write HEADER and Data
        if (c.first()) {
            writeFirstChunk(c);
        }
        else if (c.last()) {
            writeLastChunk(c);
        }
        else {
            writeChunk(c);
        }
    }
    
    private synchronized void setWriteError(Throwable t) {
        _error = t;
        notifyAll();
    }
    
    private void notifyOfWriteError(Throwable t) {
        
        // Error has already been set.
        // If there are listeners tell them.
        if (_cels != null) {
            for (ConsumerErrorListener cel: _cels) {
                cel.notifyOfConsumerError(this, t);
            }
        }
    }
    
    private synchronized void writerHasTerminated() {
        // Writer has completed
        _writerActive = false;
        
        // wake up anyone waiting for the writer
        // or blocked waiting for a location to put a chunk
        notifyAll();
    }
    
    /**
     * The error is checked only after a wake-up. The writer thread clears the active flag on every
     * exit path, so this loop always ends.
     */
    private synchronized void waitForWriterToTerminate() throws Throwable {
        
        // tell the writer that it should finish
        // as soon as it has written the queued chunks
        _finished = true;
        
        // wake up anyone who is waiting
        notifyAll();
        
        while (_writerActive) {
            try {
                wait();
            }
            catch (Throwable t) {
            }
            
            // If we have experienced an error throw it up
            if (_error != null) {
                throw _error;
            }
        }
    }

    @Override
    public void add(ConsumerErrorListener el) {
        _cels = ListUtil.addTo(_cels, el);
    }

    @Override
    public void remove(ConsumerErrorListener el) {
        ListUtil.remove(_cels, el);
    }
}
