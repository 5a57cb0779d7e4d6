/*
 * Reads an archive stream. begin parses the file header: optionally the magic number and version,
 * then the creation time, the CRC flag and the metadata. After that, next walks length-prefixed
 * chunks, groups first, middle and last chunks into entries through _entry, and skips TOC parts. A
 * boolean lock (lock/unlock) serializes stream access. It is not tied to a thread, so produceAll
 * can take it on the caller's thread and a pooled reader thread can release it. On a seekable
 * stream, tableOfContentsIndex follows the TOC chain backward from the trailing 32 bytes, and
 * loadTOC reads one part and then restores the stream position.
 */
package arc.archive.ca.impl.io;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.Entry;
import arc.archive.ca.impl.Producer;
import arc.archive.ca.impl.io.toc.TOCEntry;
import arc.archive.ca.impl.io.toc.TOCIndex;
import arc.archive.ca.impl.io.toc.TOCRef;
import arc.io.DataIo;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.streams.LongInputStream;
import arc.utils.AbortCheck;
import arc.utils.ListUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.zip.CRC32;

/**
 * Reads an archive from an input stream and produces its chunks to a consumer.
 * Access to the stream is serialized by an internal lock; chunk sequences may be
 * produced asynchronously on a reader thread.
 */
public class ArchiveReader implements Producer {
  /**
   * Receives failures raised while produceAll runs on a reader thread, because they cannot reach
   * the caller.
   */
  public interface ErrorHandler {
    void setError( Throwable t );
  }

  /**
   * READ loads the data into the chunk and SKIP skips it, passing the chunk to the consumer
   * without data. NOTHING leaves the bytes in the stream and records their length in
   * _chunkSkipSize, so the next read skips them unless readData or skipData consumes them first.
   */
  public enum ChunkDataAction {
    READ,
    SKIP,
    NOTHING
  }

  private LongInputStream _is;
  private Consumer        _c;
  /**
   * Zero means unknown; begin then reads the magic number and version from the stream.
   */
  private long            _magic;
  private int             _version;
  private long            _ctime;
  /**
   * Null when the archive header says chunks carry no CRC; this also selects the shorter chunk
   * header layouts (36 instead of 44 bytes, 24 instead of 32).
   */
  private CRC32           _crc;
  private String          _meta;
  /**
   * Reusable read buffer; 44 bytes fits the largest fixed-size read, a first-chunk header with
   * CRC.
   */
  private byte[]          _header;
  /**
   * Entry whose first chunk has been read but whose last chunk has not; middle and last chunks
   * must match its id.
   */
  private Entry           _entry;
  private List<ReaderTask> _tasks;
  /**
   * Idle reader tasks handed back by completed and reused by executeAsync instead of starting a
   * new thread.
   */
  private Stack<ReaderTask> _taskPool;
  /**
   * Count of live reader threads; end waits for it to reach zero.
   */
  private int                  _nbTasks;
  private TOCIndex             _tocIndex;
  /**
   * Bytes of the current chunk's data still in the stream after a NOTHING read.
   */
  private long                 _chunkSkipSize;
  private boolean              _checkCRC;
  private boolean              _useTOC;
  private Charset              _cs;
  /**
   * _locked and _waitingToLock form a non-reentrant lock guarded by this object's monitor. A
   * holder that calls next or another locking method again would wait forever, which is why the
   * NoLock variants exist.
   */
  private boolean              _locked;
  private int                  _waitingToLock;
  /**
   * Sequence id stamped on every chunk created after produce records it.
   */
  private long                 _seqId;

  public ArchiveReader( LongInputStream is ) {
    this(is,0L,0);
  }

  /**
   * A nonzero magic makes begin skip the 12-byte magic and version read and start at the creation
   * time field.
   */
  public ArchiveReader( LongInputStream is, long magic, int version ) {
    _is = is;
    _magic = magic;
    _version = version;
    _ctime = 0L;
    _crc = null;
    _meta = null;
    _header = new byte[44];
    _entry = null;
    _tasks = null;
    _tocIndex = null;
    _chunkSkipSize = 0L;
    _checkCRC = true;
    _useTOC = true;
    _cs = null;
  }

  public void setConsumer( Consumer c ) {
    _c = c;
  }

  public void setCheckCRC( boolean check ) {
    _checkCRC = check;
  }

  public void setUseTOC( boolean use ) {
    _useTOC = use;
  }

  public long magicNumber() {
    return _magic;
  }

  public int version() {
    return _version;
  }

  public long ctime() {
    return _ctime;
  }

  public boolean crc() {
    return _crc != null;
  }

  public String meta() {
    return _meta;
  }

  /**
   * _cs is set only here, so decoding paths, mime types and metadata needs begin to have run
   * first.
   */
  public void begin() throws Throwable {
    _cs = Charset.forName("UTF8");
    if (_magic == 0L) {
      readHeader(true);
    } else {
      readHeader(false);
    }
  }

  /**
   * Order matters. Tasks are told to terminate, then the loop waits until terminated has counted
   * every thread down, and only then is the stream closed under the lock, so no reader thread is
   * mid-read. Interrupts during the wait are swallowed and waiting continues.
   */
  public synchronized void end() throws IOException {
    if (_tasks != null) {
      for (ReaderTask t : _tasks) {
        t.terminate();
      }
      _tasks = null;
    }
    while (_nbTasks > 0) {
      try {
        wait();
      } catch (Throwable e) {
      }
    }
    if (_is != null) {
      lock();
      try {
        _is.close();
        _is = null;
      } finally {
        unlock();
      }
    }
  }

  /**
   * Reports only the setUseTOC flag, not whether the archive actually contains a TOC.
   */
  public boolean hasTableOfContents() {
    return _useTOC;
  }

  /**
   * Returns null when TOC use is off, the stream cannot seek or report its position, or a read
   * runs short. The result is cached after the first success.
   */
  public TOCIndex tableOfContentsIndex() throws Throwable {
    if (!_useTOC) {
      return null;
    }
    if (_tocIndex != null) {
      return _tocIndex;
    }
    if (!_is.canSeek()) {
      return null;
    }
    lock();
    try {
      long pos = _is.position();
      if (pos == -1L) {
        return null;
      }
      try {
        List<TOCRef> refs;

        long length = _is.length();
        // The archive ends with a 32-byte last-TOC chunk: type at 0, offset of the final TOC part
        // at 8, uncompressed size at 16 and file count at 24.
        _is.seek(length - 32L);

        refs = new ArrayList<TOCRef>();

        byte[] lastTocChunk = new byte[32];
        if (!readFully(lastTocChunk, 32)) {
          return null;
        }
        int type = DataIo.readInt(lastTocChunk, 0);
        long offset = DataIo.readLong(lastTocChunk, 8);
        long uncompressedSize = DataIo.readLong(lastTocChunk, 16);
        long fileCount = DataIo.readLong(lastTocChunk, 24);

        int nbEntries = 0;
        if (type != ArchiveWriter.TYPE_TOC_LAST) {
          throw new Exception("Unexpected Chunk Type. Expected LAST_TOC_ENTRY, found " + type);
        }
        byte[] tocChunk = new byte[20];
        // Each 20-byte TOC part header holds the previous part's offset at 8 and its entry count
        // at 16, so the loop walks backward until it reaches offset 0. For example, parts at 500
        // and 9000 yield refs [9000, 500], which are reversed into file order.
        while (offset > 0L) {
          _is.seek(offset);
          if (!readFully(tocChunk, 20)) {
            return null;
          }
          long thisOffset = offset;
          type = DataIo.readInt(tocChunk, 0);
          offset = DataIo.readLong(tocChunk, 8);
          nbEntries = DataIo.readInt(tocChunk, 16);
          if (type != ArchiveWriter.TYPE_TOC) {
            throw new Exception("Unexpected Chunk Type. Expected TOC_ENTRY, found " + type);
          }
          TOCRef ref = new TOCRef(this, thisOffset, nbEntries);
          refs.add(ref);
        }
        if (refs.size() > 0) {
          Collections.reverse(refs);
          _tocIndex = new TOCIndex(refs);
          _tocIndex.setUncompressedSize(uncompressedSize);
          _tocIndex.setFileCount(fileCount);
        }
        return _tocIndex;
      } finally {
        // Restored even when an exception is thrown, so a sequential reader continues where it
        // was.
        _is.seek(pos);
      }
    } finally {
      unlock();
    }
  }

  public List<TOCEntry> loadTOC( long offset ) throws Throwable {
    lock();
    try {
      // Reading a TOC part leaves the stream where it was, so a following next() reads on from there.
      long pos = _is.position();
      try {
        _is.seek(offset);
        // Consumes the 8-byte type and length header so that loadTOCNoLock starts at the part
        // body.
        if (!readFully(_header, 8)) {
          throw new Exception("Unexpected end of stream: " + offset);
        }
        return loadTOCNoLock();
      } finally {
        _is.seek(pos);
      }
    } finally {
      unlock();
    }
  }

  /**
   * Used by verify after it has already read the 8-byte chunk header, so the stream sits at the
   * TOC body.
   */
  private List<TOCEntry> loadTOC() throws Throwable {
    lock();
    try {
      return loadTOCNoLock();
    } finally {
      unlock();
    }
  }

  /**
   * Reads the 12-byte body header (previous offset, then the count at 8). Each entry is then a
   * 40-byte record of id, start and end offsets, size and the mime and path lengths, followed by
   * those bytes. Returns null if the stream ends partway through; a zero mime length gives an
   * entry with no type.
   */
  private List<TOCEntry> loadTOCNoLock() throws Throwable {
    if (!readFully(_header, 12)) {
      throw new Exception("Unexpected end of stream");
    }
    int nbEntries = DataIo.readInt(_header, 8);
    if (nbEntries < 0) {
      throw new Exception("Invalid number of TOC entries: " + nbEntries);
    }

    List<TOCEntry> ents = new ArrayList<TOCEntry>();

    for (int i = 0; i < nbEntries; i++) {
      if (!readFully(_header, 40)) {
        return null;
      }
      long eid = DataIo.readLong(_header, 0);
      long soff = DataIo.readLong(_header, 8);
      long eoff = DataIo.readLong(_header, 16);
      long size = DataIo.readLong(_header, 24);
      int typeLen = checkLength(DataIo.readInt(_header, 32), Integer.MAX_VALUE);
      int pathLen = checkLength(DataIo.readInt(_header, 36), Integer.MAX_VALUE);

      byte[] mime = typeLen == 0 ? null : new byte[typeLen];
      if (mime != null) {
        if (!readFully(mime, typeLen)) {
          return null;
        }
      }

      byte[] path = new byte[pathLen];
      if (!readFully(path, pathLen)) {
        return null;
      }

      MimeType mt = mime == null ? null : new NamedMimeType(new String(mime, _cs));
      ents.add(new TOCEntry(new Entry(eid,mt,new String(path, _cs),size),soff,eoff,size));
    } 
    return ents;
  }

  public Chunk next() throws Throwable {
    return next(ChunkDataAction.READ);
  }

  public Chunk next( ChunkDataAction action ) throws Throwable {
    lock();
    try {
      return nextNoLock(action);
    } finally {
      unlock();
    }
  }

  /**
   * Deferred data from a NOTHING read is skipped first so that the stream is at a chunk boundary.
   * Lengths passed on exclude the 8-byte type and length header. TOC parts are skipped
   * recursively, and the last TOC chunk or the end of stream yields null.
   */
  private Chunk nextNoLock( ChunkDataAction action ) throws Throwable {
    if (_chunkSkipSize > 0) {
      skipFully(_chunkSkipSize);
      _chunkSkipSize = 0;
    }

    if (!readFully(_header, 8)) return null;
    int type = DataIo.readInt(_header, 0);
    int length = DataIo.readInt(_header, 4);

    switch (type) {
    case ArchiveWriter.TYPE_CHUNK_FIRST:
      return readFirstChunk(length - 8, action);

    case ArchiveWriter.TYPE_CHUNK:
      return readChunk(length - 8,action);

    case ArchiveWriter.TYPE_CHUNK_LAST:
      return readLastChunk();

    case ArchiveWriter.TYPE_TOC:
      skipFully(length - 8);
      return nextNoLock(action);

    case ArchiveWriter.TYPE_TOC_LAST:
      return null;

    default:
      throw new Exception("Invalid chunk type found: " + type);
    }
  }

  /**
   * Reads exactly the chunk's declared length; clears _chunkSkipSize because nothing is left to
   * defer.
   */
  public void readData( Chunk c ) throws Throwable {
    if (c.length() == 0) {
      _chunkSkipSize = 0L;
      return;
    }
    byte[] data = new byte[c.length()];
    if (!readFully(data, c.length())) {
      throw new Exception("Unexpected end of stream");
    }
    c.setData(c.transformType(), data, c.length());
    _chunkSkipSize = 0L;
  }

  /**
   * With produce set, the chunk reaches the consumer without its data.
   */
  public void skipData( Chunk c, boolean produce ) throws Throwable {
    skipFully(c.length());
    _chunkSkipSize = 0L;
    if (produce) {
      _c.consume(c,null);
    }
  }

  /**
   * skip may return 0 without being at the end of the stream, so one byte is read to tell progress
   * from the end.
   */
  private void skipFully( long length ) throws Throwable {
    long remain = length;
    while (remain > 0L) {
      long nb = _is.skip(remain);
      if (nb <= 0L) {
        byte[] one = new byte[1];
        int r = _is.read(one, 0, 1);
        if (r == -1) {
          throw new Exception("Unexpected end of stream");
        }
        nb = r;
      }
      remain -= nb;
      if (remain > 0L) Thread.yield();
    }
  }

  /**
   * Runs under the lock so that _seqId does not change while another call is building chunks.
   */
  public void produce( Chunk c ) throws Throwable {
    lock();
    try {
      _seqId = c.sequence();
      _c.consume(c,null);
    } finally {
      unlock();
    }
  }

  /**
   * Waits on this monitor until the holder calls unlock; interrupts are swallowed and the wait
   * resumes.
   */
  private synchronized void lock() {
    if (_locked) {
      _waitingToLock++;
      try {
        while (_locked) {
          try {
            wait();
          } catch (Throwable e) {
          }
        }
      } finally {
        _waitingToLock--;
      }
    }
    _locked = true;
  }

  private synchronized void unlock() {
    _locked = false;
    if (_waitingToLock > 0) notifyAll();
  }

  /**
   * The lock is taken here on the caller's thread and handed to the task. If scheduling throws, it
   * is released here instead, and didNotRun releases it if the task never runs. Errors from the
   * task go to eh, not to the caller.
   */
  public void produceAll( Chunk c, AbortCheck ac, ErrorHandler eh ) throws Throwable {
    lock();
    try {
      // The lock is released by the task once the chunk sequence has been produced.
      executeAsync(new ArchiveRunnable() {
        public void run() {
          try {
            produceAllNow(c, ac);
          } catch (Throwable t) {
            eh.setError(t);
          }
        }

        public void didNotRun() {
          unlock();
        }
      });
    } catch (Throwable t) {
      unlock();
      throw t;
    }
  }

  /**
   * Called with the lock held and releases it in finally. The first chunk's data is read only if
   * it is not yet loaded. Later chunks are consumed until one marked last, an abort or the end of
   * the stream; on abort, the chunk just read is not consumed.
   */
  private void produceAllNow( Chunk c, AbortCheck ac ) throws Throwable {
    try {
      if (!c.haveData()) {
        readData(c);
      }
      _c.consume(c,ac);

      c = nextNoLock(ChunkDataAction.READ);
      while (c != null) {
        if (ac.hasBeenAborted())
          return;
        _c.consume(c,ac);
        if (c.last()) {
          return;
        }
        c = nextNoLock(ChunkDataAction.READ);
      }
    } finally {
      unlock();
    }
  }

  public void discardAll( Chunk c ) {
    _c.discardAll(c);
  }

  /**
   * The current chunk is skipped without reaching the consumer. Later chunks go through SKIP,
   * which passes each one to the consumer without data.
   */
  public void skipAll( Chunk c ) throws Throwable {
    lock();
    try {
      if (!c.haveData()) {
        skipData(c,false);
      }
      c = nextNoLock(ChunkDataAction.SKIP);
      while ((c != null) && (!c.last())) {
        c = nextNoLock(ChunkDataAction.SKIP);
      }
    } finally {
      unlock();
    }
  }

  /**
   * The first-chunk header is 36 bytes (entry id, chunk id, entry size, transform type,
   * uncompressed size, path length), plus an 8-byte CRC when enabled; the path follows, then the
   * data. Without CRC, a chunk length of 100 arrives here as 92, chunkLength becomes 56, and a
   * 10-byte path leaves 46 data bytes.
   */
  private Chunk readFirstChunk( int length, ChunkDataAction action ) throws Throwable {
    if (_crc == null) {
      readFully(_header, 36);
    } else {
      readFully(_header, 44);
    }
    long eid = DataIo.readLong(_header, 0);
    long cid = DataIo.readLong(_header, 8);
    long size = DataIo.readLong(_header, 16);
    int ttype = DataIo.readInt(_header, 24);
    int usize = DataIo.readInt(_header, 28);
    int plen = DataIo.readInt(_header, 32);
    long crc = 0L;

    if (_crc != null) {
      crc = DataIo.readLong(_header, 36);
    }

    // A first chunk while another entry is still open means that entry's last chunk never arrived.
    if (_entry != null) {
      throw new Exception(
          "Unexpected chunk - expected start of entry - still have entry [" + _entry.id() + "]" + ": found: entry=" + eid
              + ", chunk=" + cid);
    }

    int chunkLength = _crc == null ? length - 36 : length - 44;
    if (chunkLength < 0) {
      throw new Exception("Invalid chunk length: " + length);
    }

    byte[] pathBytes = new byte[checkLength(plen, chunkLength)];
    readFully(pathBytes, plen);

    String path = new String(pathBytes, _cs);

    chunkLength -= plen;

    MimeType type = null;
    // A trailing slash marks a directory entry.
    if (path.endsWith("/")) {
      type = new NamedMimeType("//DIRECTORY//");
    }
    Entry entry = new Entry(eid, type, path, size);
    Chunk c = new Chunk(_seqId,entry,cid);
    c.setData(ttype,chunkLength);
    c.setUncompressedLength(usize);
    // With no data, _entry stays unset and no CRC is applied.
    if (chunkLength > 0) {
      _entry = entry;
      switch (action) {
      case READ:
        readData(c);
        break;
      case SKIP:
        skipData(c,true);
        break;
      case NOTHING:
        _chunkSkipSize = c.length();
        break;
      }
      setCRC(c, crc);
    }
    return c;
  }

  /**
   * Advances with SKIP through the last chunk of the current entry and returns that chunk, or null
   * at the end of the stream.
   */
  public Chunk discardAll( Entry e ) throws Throwable {
    Chunk c = next(ChunkDataAction.SKIP);
    while ((c != null) && (!c.last())) {
      c = next(ChunkDataAction.SKIP);
    }
    return c;
  }

  /**
   * The middle-chunk header holds entry id, chunk id, transform type and uncompressed size, plus
   * an 8-byte CRC when enabled; the rest of the length is data. The chunk must belong to the open
   * entry.
   */
  private Chunk readChunk( int length, ChunkDataAction action ) throws Throwable {
    if (_crc == null) {
      readFully(_header, 24);
    } else {
      readFully(_header, 32);
    }
    long eid = DataIo.readLong(_header, 0);
    long cid = DataIo.readLong(_header, 8);
    int ttype = DataIo.readInt(_header, 16);
    int usize = DataIo.readInt(_header, 20);
    long crc = 0L;

    if (_crc != null) {
      crc = DataIo.readLong(_header, 24);
    }

    if (_entry == null) {
      throw new AssertionError(
          "Unexpected chunk: exptected to find first chunk, but found middle chunk for: [" + eid + "," + cid + "]");
    }

    if (eid != _entry.id()) {
      throw new AssertionError(
          "Unexpected chunk for entry (id=" + _entry.id() + "): found: entry=" + eid + ", chunk=" + cid);
    }

    int chunkLength = _crc == null ? length - 24 : length - 32;
    if (chunkLength < 0) {
      throw new Exception("Invalid chunk length: " + length);
    }
    Chunk c = new Chunk(_seqId,_entry,cid);
    c.setData(ttype,chunkLength);
    c.setUncompressedLength(usize);

    switch (action) {
    case READ:
      readData(c);
      break;
    case SKIP:
      skipData(c,true);
      break;
    case NOTHING:
      _chunkSkipSize = c.length();
      break;
    }
    setCRC(c, crc);
    return c;
  }

  /**
   * When checking is on and data was loaded, the CRC is recomputed and a mismatch throws CRCError.
   * Otherwise the expected value is stored on the chunk, so skipped or deferred data is not
   * checked here.
   */
  private void setCRC( Chunk c, long crc ) throws Throwable {
    if (_crc != null) {
      if ((_checkCRC) && (c.haveData())) {
        _crc.reset();
        long compCrc = c.compute(_crc);
        if (compCrc != crc) {
          throw new CRCError();
        }
      } else {
        c.setCRC(crc);
      }
    }
  }

  /**
   * The last chunk holds only the entry id and chunk id; clearing _entry lets the next first chunk
   * be accepted.
   */
  private Chunk readLastChunk() throws Throwable {
    readFully(_header, 16);

    long eid = DataIo.readLong(_header, 0);
    long cid = DataIo.readLong(_header, 8);

    if (_entry == null) {
      throw new AssertionError(
          "Unexpected chunk: exptected to find first chunk, but found last chunk for: [" + eid + "," + cid + "]");
    }

    if (eid != _entry.id()) {
      throw new AssertionError(
          "Unexpected chunk for entry (id=" + _entry.id() + "): found: entry=" + eid + ", chunk=" + cid);
    }

    Chunk c = new Chunk(_seqId,_entry,cid);
    c.setLast(true);
    _entry = null;
    return c;
  }

  /**
   * The 12-byte prefix is an 8-byte magic number and a 4-byte version; any other magic number
   * rejects the stream.
   */
  private void readMagicAndVersion() throws Throwable {
    byte[] buf = new byte[12];
    readFully(buf, 12);
    _magic = DataIo.readLong(buf, 0);

    if (_magic != 132623518077183L) {
      throw new Exception("Not an archive");
    }

    _version = DataIo.readInt(buf, 8);
  }

  /**
   * The fixed 13-byte header is the creation time (8 bytes), a CRC flag byte at 8 and the metadata
   * length at 9, followed by that many bytes; a zero length leaves meta null.
   */
  private void readHeader( boolean readMagicAndVersion ) throws Throwable {
    if (readMagicAndVersion) {
      readMagicAndVersion();
    }
    byte[] buf = new byte[13];
    readFully(buf, 13); 
    _ctime = DataIo.readLong(buf, 0);
    boolean crc = DataIo.readByteAsBoolean(buf, 8);
    if (crc) {
      _crc = new CRC32();
    } else {
      _crc = null;
    }
    int mlen = DataIo.readInt(buf, 9);
    if (mlen == 0) {
      _meta = null;
    } else {
      byte[] metaBytes = new byte[checkLength(mlen, Integer.MAX_VALUE)];
      readFully(metaBytes, mlen);
      _meta = new String(metaBytes, _cs);
    }
  }

  /**
   * Besides the range check, a seekable stream rejects lengths past the remaining bytes: at
   * position 95 of a 100-byte stream, 10 fails because only 5 remain. This keeps a corrupt length
   * from allocating a huge array.
   */
  private int checkLength( int length, long max ) throws Throwable {
    if ((length < 0) || (length > max)) {
      throw new Exception("Invalid length found in archive: " + length);
    }
    if (_is.canSeek()) {
      long pos = _is.position();
      long total = _is.length();
      if ((pos >= 0L) && (total >= 0L) && (length > total - pos)) {
        throw new Exception("Length exceeds end of archive: " + length);
      }
    }
    return length;
  }

  /**
   * Returns false only if the stream ends before any byte is read, which callers treat as a clean
   * end. Ending partway, for example after 3 of 8 bytes, throws.
   */
  private synchronized boolean readFully( byte[] bb, int length ) throws Throwable {
    int remain = length;
    int off = 0;
    while (remain > 0) {
      int nb = _is.read(bb, off, remain);
      if (nb == -1) {
        if (off == 0) {
          return false;
        }
        throw new Exception("Unexpected end of stream");
      }
      off += nb;
      remain -= nb;
    }
    return true;
  }

  /**
   * A pooled idle task is reused through setTask. Otherwise a new task is listed, started on its
   * own thread and counted in _nbTasks.
   */
  private synchronized void executeAsync( ArchiveRunnable t ) {
    if ((_taskPool != null) && (!_taskPool.isEmpty())) {
      ReaderTask r = _taskPool.pop();
      r.setTask(t);
    } else {
      ReaderTask r = new ReaderTask(this,t);
      _tasks = ListUtil.addTo(_tasks,r);
      Thread rt = new Thread(r,"Archive Reader");
      rt.start();
      _nbTasks++;
    }
  }

  /**
   * Once end has cleared _tasks, finished tasks are no longer pooled.
   */
  protected synchronized void completed( ReaderTask t ) {
    if (_tasks == null) {
      return;
    }
    if (_taskPool == null) {
      _taskPool = new Stack<ReaderTask>();
    }
    _taskPool.add(t);
  }

  /**
   * Wakes end, which waits for _nbTasks to reach zero.
   */
  protected synchronized void terminated( ReaderTask t ) {
    _nbTasks--;
    if (_tasks != null) {
      _tasks.remove(t);
    }
    notifyAll();
  }

  public boolean canReset() {
    return _is.canSeek();
  }

  /**
   * Seek failures are swallowed and reported as false. Offset 12 is the length of the magic and
   * version prefix.
   */
  public boolean reset() {
    if (_is.canSeek()) {
      try {
        if (_magic == 0) {
          seekTo(0L);
        } else {
          seekTo(12L);
        }
        return true;
      } catch (Throwable e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Clears deferred data and the open entry, because the new position need not lie inside either.
   */
  public void seekTo( long offset ) throws Throwable {
    lock();
    try {
      _is.seek(offset);
      _chunkSkipSize = 0;
      _entry = null;
    } finally {
      unlock();
    }
  }

  /**
   * Reads sequentially from the current position without taking the lock and returns the number of
   * entries. Entry ids must run upward from 1, and chunk ids from 0 within each entry. The last
   * TOC must point at the final TOC part, and both its file count and the summed TOC entry counts
   * must equal the entries seen.
   */
  public long verify( boolean verbose ) throws Throwable {
    long eid = 1L;
    long cid = 0L;
    long nb = 0L;
    long nbc = 0L;
    boolean foundLast = true;
    boolean foundLastTOC = false;
    long nbte = 0L;
    long lastTOCOffset = -1;

    boolean reading = true;
    while (reading) {
      Chunk c = null;
      long offset = _is.position();
      if (!readFully(_header, 8)) break;
      int type = DataIo.readInt(_header, 0);
      int length = DataIo.readInt(_header, 4);

      switch (type) {
      case ArchiveWriter.TYPE_CHUNK_FIRST:
        nbc++;
        c = readFirstChunk(length - 8, ChunkDataAction.READ);
        if (verbose) {
          Entry e = c.entry();
          System.out.println("Checking: [" + e.id() + "]: " + e.name() + ", size=" + e.size());
        }
        break;
      case ArchiveWriter.TYPE_CHUNK:
        nbc++;
        c = readChunk(length - 8, ChunkDataAction.READ);
        break;
      case ArchiveWriter.TYPE_CHUNK_LAST:
        nbc++;
        c = readLastChunk();
        break;
      case ArchiveWriter.TYPE_TOC:
        List<TOCEntry> es = loadTOC();
        if (es == null) {
          throw new Exception("Could not read TOC part");
        }
        nbte += (long)es.size();
        lastTOCOffset = offset;
        break;
      case ArchiveWriter.TYPE_TOC_LAST:
        // After the 8-byte header come the offset of the last TOC part, the uncompressed size
        // (read and ignored) and the file count.
        if (!readFully(_header, 24)) {
          throw new Exception("Last TOC has not been properly written");
        }

        long to = DataIo.readLong(_header, 0);
        DataIo.readLong(_header, 8);
        long fileCount = DataIo.readLong(_header, 16);
        if (to != lastTOCOffset) {
          throw new Exception(
              "Last TOC does not refer to the offset of the last TOC entry. Expected " + lastTOCOffset + ", but found: " + to);
        }
        if (fileCount != nb) {
          throw new Exception(
              "Last TOC has incorrect number of entries. Expected " + nb + ", but found: " + fileCount);
        }
        reading = false;
        foundLastTOC = true;
      }

      if (c != null) {
        if ((c.entry().id() != eid) || (c.id() != cid)) {
          throw new Exception(
              "Unexpected chunk: expected entry [eid=" + eid + ", cid=" + cid + "] but found: [eid=" + c.entry().id() + ", cid=" + c.id() + "]");
        }

        // For an entry with chunks 0, 1 and 2, the first sets cid to 1 and counts the entry, the
        // middle sets cid to 2, and the last advances eid and resets cid to 0.
        if (c.firstAndLast()) {
          eid++;
          nb++;
          cid = 0L;
          foundLast = true;
        } else if (c.first()) {
          cid++;
          nb++;
          foundLast = false;
        } else if (c.last()) {
          eid++;
          cid = 0L;
          foundLast = true;
        } else {
          cid++;
        }
      }
    }

    if (!foundLast) {
      throw new Exception("Last chunk not found for entry: [eid=" + eid + ", cid=" + cid + "]");
    }

    if (!foundLastTOC) {
      throw new Exception("Last TOC chunk not found");
    }

    if (nbte != nb) {
      throw new Exception(
          "TOC does not contain the correct number of entries. Expected " + nb + ", but TOC contains: " + nbte);
    }

    if (verbose) {
      System.out.println("Archive has no detectable errors (is good):");
      System.out.println("  Number of entries: " + nb);
      System.out.println("  Number of chunks:  " + nbc);
    }

    return nb;
  }

  /**
   * Extends Throwable rather than Exception, so catch blocks for Exception do not intercept it.
   */
  public static class CRCError extends Throwable {
    public CRCError() {
      super("Data corruption detected");
    }
  }
}
