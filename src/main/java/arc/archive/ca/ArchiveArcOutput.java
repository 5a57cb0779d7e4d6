/*
 * Writes entries into an archive by feeding each entry's bytes through an ArchiveEntryOutputStream
 * into a TransformSelector, then a Sequencer whose consumer is the ArchiveWriter. The selector
 * deflates at the given level, or passes data through unchanged at level 0. begin opens a stream
 * for a new entry under the next id. end closes it and gives the sequencer that entry's last chunk
 * id. close ends the selector, then the sequencer, then the writer. initialize writes the archive
 * start once and is called by begin and writer() before any entry data flows.
 */
package arc.archive.ca;

import arc.archive.ArchiveOutput;
import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Entry;
import arc.archive.ca.impl.io.ArchiveEntryOutputStream;
import arc.archive.ca.impl.io.ArchiveWriter;
import arc.archive.ca.impl.sequencer.Sequencer;
import arc.archive.ca.impl.transform.DeflateTransformFactory;
import arc.archive.ca.impl.transform.IdentityTransform;
import arc.archive.ca.impl.transform.TransformSelector;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.StringUtil;

import java.io.OutputStream;

public class ArchiveArcOutput extends ArchiveOutput {

    // ======================================================================
    // Constants
    // ======================================================================
    public static final String MIME_TYPE = "application/arc-archive";

    /**
     * 65536 bytes, i.e. 64 KiB per chunk unless setMinChunkSize changes it.
     */
    public static final int DEFAULT_MIN_CHUNK_SIZE = 65536;

    /**
     * Cap on the worker count, also used by ArchiveArcInput to size its sequencer.
     */
    public static final int DEFAULT_MAX_NB_PROCESSORS = 8;

    // ======================================================================
    // Fields
    // ======================================================================
    private long _seqId;
    private ArchiveWriter _aw;
    private boolean _init;
    private ArchiveEntryOutputStream _os;
    private int _minChunkSize;
    /**
     * Id for the next entry, starting at 1 and advanced by nextEntryId.
     */
    private long _id;
    private TransformSelector _ts;
    private Sequencer _seq;

    // ======================================================================
    // Constructors
    // ======================================================================
    public ArchiveArcOutput(OutputStream os) {
        // Defaults to compression level 6, no metadata and CRC generation on.
        this(os, 6, null, true);
    }

    public ArchiveArcOutput(OutputStream os, int level) {
        this(os, level, null, true);
    }

    public ArchiveArcOutput(OutputStream os, int level, String meta, boolean genCRC) {
        _aw = new ArchiveWriter(os, genCRC);
        _aw.setMeta(meta);
                
        // Processors capped at 8: e.g. 4 processors give a sequencer of 8 and up to 4 transform
        // tasks.
        int mqs = Runtime.getRuntime().availableProcessors();
        if (mqs > ArchiveArcOutput.DEFAULT_MAX_NB_PROCESSORS) {
            mqs = ArchiveArcOutput.DEFAULT_MAX_NB_PROCESSORS;
        }
        _seq = new Sequencer(mqs * 2);
        _seq.setConsumer(_aw);
        _ts = new TransformSelector(false);
        if (level == 0) {
            _ts.setDefaultTransform(IdentityTransform.FACTORY);
        } else {
                         _ts.setDefaultTransform(new DeflateTransformFactory(level));
        }
        _ts.setMaxTasks(mqs);
        _ts.setConsumer(_seq);
        
        _init = false;
        _os = null;
        _minChunkSize = DEFAULT_MIN_CHUNK_SIZE;
        _id = 1;
    }

    // ======================================================================
    // Public methods
    // ======================================================================

    /**
     * Sets the minimum size of the chunks produced for each entry.
     */
    public void setMinChunkSize(int size) {
        _minChunkSize = size;
    }
    
    public void setMaxNbProcessors(int max) {
        // Replaces the sequencer with one sized max*2 and rewires the selector to it; this value
        // is not capped at DEFAULT_MAX_NB_PROCESSORS.
        _seq = new Sequencer(max * 2);
        _seq.setConsumer(_aw);
        _ts.setMaxTasks(max);
        _ts.setConsumer(_seq);
    }

    // ======================================================================
    // Methods of super classes
    // ======================================================================
    @Override
    public long min() {
        return 0;
    }

    @Override
    public long max() {
        return Long.MAX_VALUE;
    }

    @Override
    public String[] mimeTypes() {
        return new String[] { ArchiveArcOutput.MIME_TYPE };
    }

    public void initialize() throws Throwable {
        if (_init) {
            return;
        }
        _aw.begin();
        _init = true;
    }

    public ArchiveWriter writer() throws Throwable {
        initialize();
        return _aw;
    }
    
    @Override
    public void begin(String type, String name, long size) throws Throwable {
        initialize();
        // A still-open entry stream is closed before the next entry starts.
        if (_os != null) {
            _os.close();
            _os = null;
        }
        MimeType mt = type == null ? null : new NamedMimeType(type);
        // The type "//DIRECTORY//" marks the entry as a directory through the extra true flag; a
        // MimeType is still built from that string.
        if (StringUtil.equals("//DIRECTORY//", type)) {
            _os = new ArchiveEntryOutputStream(0L, new Entry(nextEntryId(), mt, name, size,
                    true), _minChunkSize);
        } else {
            _os = new ArchiveEntryOutputStream(0L, new Entry(nextEntryId(), mt, name, size), _minChunkSize);
        }
        _os.setConsumer(_ts);
    }
    
    protected long nextEntryId() {
        // Returns the current id and then advances it, so the first entry gets 1.
        return _id++;
    }
    
    protected void resequenceTo(long eid) throws Throwable {
        // A marker chunk for entry eid goes straight into the sequencer with the next sequence id,
        // bypassing the transform selector.
        Chunk c = new Chunk(++_seqId, new Entry(eid,null,null,0L), -1);
        _seq.consume(c,null);
    }

    @Override
    public OutputStream stream() {
        return _os;
    }

    @Override
    public void end() throws Throwable {
        if (_os == null) {
            return;
        }
        _os.close();
        // _id has already moved past the entry begun last, so _id-1 is that entry: with _id at 4,
        // entry 3's last chunk id is recorded.
        _seq.setLastChunkId(_id-1, _os.lastChunkId());
        _os = null;
    }

    @Override
    public void close() throws Throwable {
        _ts.end();
        // If the selector recorded an error, the sequencer is terminated instead of ended
        // normally.
        if (_ts.hasError()) {
            _seq.terminate();
        } else {
            _seq.end();
        }
        if (_aw==null) {
            return;
        }
        try {
            _aw.end();
            _aw.close();
        } catch (Throwable t) {
            // Writer failures are rethrown only when the selector had no error; _aw is cleared
            // either way, so a later close returns after ending the selector and sequencer.
            if (!_ts.hasError()) {
                throw t;
            }
        } finally {
            _aw = null;
        }
    }
}
