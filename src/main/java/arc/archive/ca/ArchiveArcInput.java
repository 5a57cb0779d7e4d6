/*
 * Reads entries back out of an archive stream by chaining an ArchiveReader into a
 * TransformSelector, then a Sequencer, whose consumer forwards every chunk it receives to the
 * entry returned most recently. init() builds this chain once, and the constructor, next and get
 * all call it. next and get find the first chunk of an entry, using the table-of-contents index
 * when there is one and otherwise skipping chunks. They then call resequenceTo so the sequencer
 * moves to a fresh sequence number, and wrap the chunk in a new ArchiveEntry that receives the
 * following chunks. close tears the chain down once.
 */
package arc.archive.ca;

import arc.archive.ArchiveInput;
import arc.archive.TableOfContentsEntry;
import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;
import arc.archive.ca.impl.ConsumerErrorListener;
import arc.archive.ca.impl.io.ArchiveEntry;
import arc.archive.ca.impl.io.ArchiveReader;
import arc.archive.ca.impl.io.toc.TOCEntry;
import arc.archive.ca.impl.io.toc.TOCIndex;
import arc.archive.ca.impl.sequencer.Sequencer;
import arc.archive.ca.impl.transform.TransformSelector;
import arc.archive.filter.Filter;
import arc.archive.types.aar.AARArchiveFactory;
import arc.streams.LongInputStream;
import arc.utils.AbortCheck;
import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

public class ArchiveArcInput extends ArchiveInput {

    // ======================================================================
    // Fields
    // ======================================================================
    private ArchiveReader _ar;
    /**
     * Null until init() creates it; close() checks for null before ending it.
     */
    private TransformSelector _ts;
    private boolean _init;
    /**
     * Entry most recently returned by next or get, and the target of every chunk the sequencer
     * hands to the consumer; null before the first entry.
     */
    private ArchiveEntry _ae;
    private Sequencer _s;
    private boolean _closed;
    /**
     * Last sequence number handed out by resequenceTo; each call raises it by one.
     */
    private long _seq;
    /**
     * Marker chunk produced by the last resequenceTo, kept so its chunks can be discarded before
     * the next marker is produced.
     */
    private Chunk _c;

    // ======================================================================
    // Constructors
    // ======================================================================
    public ArchiveArcInput(LongInputStream is) throws Throwable {
        this(is, false);
    }

    /**
     * With skipMagicVersion set, the reader is given ArchiveLayout's MAGIC and VERSION; otherwise
     * it is built from the stream alone.
     */
    public ArchiveArcInput(LongInputStream is, boolean skipMagicVersion) throws Throwable {
        if (skipMagicVersion) {
            _ar = new ArchiveReader(is, ArchiveLayout.MAGIC, ArchiveLayout.VERSION);
        } else {
            _ar = new ArchiveReader(is);
        }
        _ts = null;
        _init = false;
        _ae = null;
        _closed = false;
        // The chain is wired here, so later init() calls from next and get return at once.
        init();
    }

    // ======================================================================
    // Override methods of ArchiveInput
    // ======================================================================
    @Override
    public String mimeType() {
        return AARArchiveFactory.DEFAULT_TYPE;
    }
    
    
    /**
     * Extracts the meta-data of the archive.
     */
    @Override
    public String meta() {
        return _ar.meta();
    }
    
    /**
     * Extracts the creation time of the archive.
     */
    public Date createTime() {
        return new Date(_ar.ctime());
    }

    /**
     * Extracts the version number of the archive.  
     */
    public int version() {
        return _ar.version();
    }    

    /**
     * Checks whether or not the archive has CRC information.
     */
    public boolean hasCRC() {
        return _ar.crc();
    }

    /**
     * Sets the CRC checking mode.
     */
    public void setCheckCRC(boolean check) {
        _ar.setCheckCRC(check);
    }
    
    
    /**
     * Sets the usage of the index (if any).
     */
    public void setUseTOC(boolean use) {
        _ar.setUseTOC(use);
    }    

    /**
     * Extracts the meta-data of the archive.
     */
    @Override
    public XmlDoc.Element metaXml() throws Throwable {
        // Returns null when there is no metadata; otherwise the metadata string is parsed as XML
        // on every call and its root is returned.
        if (_ar.meta() == null) {
            return null;
        }
        XmlDoc doc = new XmlDoc();
        doc.parse(new StringReader(_ar.meta()));
        return doc.root();
    }    
    
    /**
     * Checks whether or not this stream can be reset and re-used from the
     * beginning.
     */
    @Override
    public boolean canReset() {
        return _ar.canReset();
    }

    /**
     * Returns true if the reset operation succeeded.
     */
    @Override
    public boolean reset() throws Throwable {
        if (_ar.reset()) {
            // After a successful reset the already-wired reader is begun again, and the position
            // returns to 0 so entries are counted from the start.
            if (_init) {
                _ar.begin();
            }
            this.setPosition(0);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasTableOfContents() {
        return _ar.hasTableOfContents();
    }
    
    @Override
    public long nbEntries(boolean count) throws Throwable {
        // With an index, the file count comes straight from it and count is not consulted; without
        // one the base class works it out.
        TOCIndex ti = _ar.tableOfContentsIndex();
        if (ti==null) {
            return super.nbEntries(count);
        }
        return ti.fileCount();
    }
    
    public long totalUncompressedSize() throws Throwable {
        TOCIndex ti = _ar.tableOfContentsIndex();
        // -1 signals that no index exists to give a total.
        if (ti==null) {
            return -1L;
        }
        return ti.uncompressedSize();
    }

    @Override
    public ArchiveInput.Entry next(boolean loop) throws Throwable {
        init();
        long seq;
        // The chunk is read without acting on its data; what to do with it depends on whether it
        // starts an entry.
        Chunk c = _ar.next(ArchiveReader.ChunkDataAction.NOTHING);
        if (c == null) {
            return null;
        }
        if (c.first()) {
            // The chunk starts an entry: resequence to that entry.
            seq = this.resequenceTo(c.entry().id());
            c.setSequence(seq);
        } else {

            //
            // Not at the start of an entry: use the TOC index if there is
            // one, otherwise skip forward to the first chunk of the next entry.
            //
            TOCIndex ti = _ar.tableOfContentsIndex();
            if (ti != null) {
                // The index entry at the current position gives the entry id and the offset of its
                // first chunk; null means no entry is left.
                TOCEntry te = ti.entry(this.position());
                if (te == null) {
                    return null;
                }
                seq = this.resequenceTo(te.entry().id());
                _ar.seekTo(te.startOffset());
                c = _ar.next(ArchiveReader.ChunkDataAction.NOTHING);
                if (c == null) {
                    return null;
                }
                c.setSequence(seq);
            } else {
                // Without an index, the data of each mid-entry chunk is skipped until a chunk that
                // starts an entry turns up; the end of the stream gives null.
                while (!c.first()) {
                    _ar.skipData(c, false);
                    c = _ar.next(ArchiveReader.ChunkDataAction.NOTHING);
                    if (c == null) {
                        return null;
                    }
                }            
                seq = this.resequenceTo(c.entry().id());
                c.setSequence(seq);
            }
        }
        // Replacing _ae redirects the consumer, so chunks of the new entry go to it and not to the
        // previous one.
        _ae = new ArchiveEntry(_ar, c);
        incPosition();
        return _ae;
    }

    /**
     * Moves the read side to a new sequence: e.g. with _seq at 2 this returns 3, discards the
     * previous marker chunk and produces a marker for entry eid with no type or name, size 0 and
     * -1, so the sequencer expects sequence 3.
     */
    private long resequenceTo(long eid) throws Throwable {
        long seq = ++_seq;
        if (_c != null) {
            _ar.discardAll(_c);
        }
        
        _c = new Chunk(seq, new arc.archive.ca.impl.Entry(eid,null,null,0L), -1);
        _ar.produce(_c);
        return seq;
    }
    
    @Override
    public ArchiveInput.Entry get(long pos) throws Throwable {
        init();
        
        // Reading the entry at the current position is just next; other positions need the index,
        // or else the base class's lookup.
        if (pos==this.position()) {
            return next(false);
        }
        
        TOCIndex ti = _ar.tableOfContentsIndex();
        if (ti==null) {
            return super.get(pos);
        }
        TOCEntry te = ti.entry(pos);
        if (te == null) {
            return null;
        }
        long seq = this.resequenceTo(te.entry().id());
        _ar.seekTo(te.startOffset());
        Chunk c = _ar.next(ArchiveReader.ChunkDataAction.NOTHING);
        if (c==null) {
            return null;
        }
        c.setSequence(seq);
        _ae = new ArchiveEntry(_ar, c);
        // The position moves past the entry: get(5) leaves it at 6, so a following get(6) goes
        // through next.
        this.setPosition(pos+1);
        return _ae;
    }    
    
    public TOCIndex tableOfContentsIndex() throws Throwable {
        return _ar.tableOfContentsIndex();
    }

    @Override
    public TableOfContentsEntry[] tableOfContents(Filter f) throws Throwable {
        // A position of -1 is taken as nothing read yet; otherwise the stream is reset first, and
        // null is returned if it cannot be.
        if ((this.position()!=-1) && !this.reset()) {
            return null;
        }
        return super.tableOfContents(f);
    }    
    
    // ======================================================================
    // Private methods
    // ======================================================================
    private void init() throws Throwable {
        if (_init) {
            return;
        }

        // Twice the available processors, capped at DEFAULT_MAX_NB_PROCESSORS, sizes the
        // sequencer: e.g. 16 processors give 8, so 16.
        int mqs = Runtime.getRuntime().availableProcessors();
        if (mqs > ArchiveArcOutput.DEFAULT_MAX_NB_PROCESSORS) {
            mqs = ArchiveArcOutput.DEFAULT_MAX_NB_PROCESSORS;
        }
        _s = new Sequencer(mqs * 2);
        _s.setConsumer(new Consumer() {
            public void begin() throws Throwable {
            }

            public void consume(Chunk c, AbortCheck ac) throws Throwable {
                // Chunks that arrive before any entry has been returned are dropped.
                if (ArchiveArcInput.this._ae != null) {
                    ArchiveArcInput.this._ae.consume(c);
                }
            }

            public void end() throws Throwable {
            }

            public void add(ConsumerErrorListener el) {
            }

            public void remove(ConsumerErrorListener el) {
            }

            public void discardAll(Chunk c) {
            }
        });
        // Order of the chain: reader to transform selector to sequencer to the consumer above; the
        // reader is begun only after it is fully wired.
        _ts = new TransformSelector(true);
        _ts.setConsumer(_s);
        _ar.setConsumer(_ts);
        _ar.begin();
        _init = true;
    }
    
    public void passEntryThrough(ArchiveArcOutput ao) throws Throwable {
        if (_ae == null) {
            return;
        }
        // Takes the output's next entry id (e.g. 5), forwards the current entry's chunks under it,
        // then moves the output's sequence to a marker for entry 6.
        long eid = ao.nextEntryId();
        this.passEntryThrough(eid, ao.writer());
        ao.resequenceTo(eid+1);
    }
    
    public void passEntryThrough(long id, Consumer c) throws Throwable {
        if (_ae == null) {
            return;
        }
        _ae.passThroughTo(id, c);
    }
    
    public void verify(boolean verbose) throws Throwable {
        _ar.verify(verbose);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        try {
            if (!_closed) {
                // Warns on standard error and closes an unclosed input; any failure while closing
                // is ignored.
                System.err.println("WARNING: ArchiveArcInput was not closed: " + this);
                close();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Close the stream and release any resources associated with it.
     */
    @Override
    public void close() throws IOException {
        // A second close returns at once. The entry is closed first, then the reader is ended, the
        // sequencer terminated and the transform selector ended.
        if (_closed) {
            return;
        }
        if (_ae != null) {
            _ae.close();
        }
        _ar.end();
        if (_s != null) {
            _s.terminate();
        }
        if (_ts != null) {
            _ts.end();
        }
        _closed = true;
    }
}
