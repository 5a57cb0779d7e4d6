/*
 * Copies one chunk, a byte range of the input, to the output through a buffer supplied by the
 * caller, and reports the result to its Chunker through completed or failed. abort and begin share
 * the _aborted and _executing flags under the object lock. An operation aborted before it starts
 * reports completion from abort itself. One already running sees the flag before and after each
 * read and reports from execute.
 */
package arc.io.chunking;

import java.nio.ByteBuffer;

public class ChunkCopyOperation {

    private Chunker       _c;   /* parent chunker, aka controller */
    
    private Object        _oid;    /* object identifier, part of the grouping */
    private long          _id;     /* id of the chunk */
    private long          _offset; /* offset of chunk in input */
    private long          _length; /* length of chunk */
    private ChunkingInput  _in;
    private ChunkingOutput _out;
    private int            _bufferSize;
    private boolean        _executing;
    private boolean        _aborted;
    
    public ChunkCopyOperation(Chunker c, Object oid, long id, ChunkingInput in, long off, long len, 
                              ChunkingOutput out, int bufsize)
    {
        _c = c;
        _oid = oid;
        _id  = id;
        _offset = off;
        _length = len;
        _in = in;
        _out = out;
        _bufferSize = bufsize;
    }
    public Object objectId()
    {
        return _oid;
    }
    public long chunkId()
    {
        return _id;
    }
    public int bufferSize()
    {
        return _bufferSize;
    }
    public long length()
    {
        return _length;
    }
    public long offset()
    {
        return _offset;
    }
    public ChunkingInput input()
    {
        return _in;
    }
    public ChunkingOutput output()
    {
        return _out;
    }
    public synchronized void abort()
    {
        _aborted = true;
        // Once execute has begun it does its own reporting, so abort must not report too.
        // _executing is never cleared, so an abort after the copy has finished reports nothing.
        if (_executing) {
            return;
        }
        completed();
    }
    protected boolean aborted()
    {
        return _aborted;
    }
    protected void completed()
    {
        _c.completed(this);
    }
    protected void failed(Throwable t)
    {
        _c.failed(this,t);
    }
    protected synchronized boolean begin()
    {
        if (_aborted) {
            return false;
        }
        _executing = true;
        return true;
    }
    /**
     * Reads at input offsets starting at _offset and writes at offsets within the chunk starting
     * at 0, at most data.length bytes per step. For example, a 2.5 MB chunk with a 1 MB buffer is
     * copied in steps of 1, 1 and 0.5 MB.
     */
    public void execute(byte[] data)
    {
        int   bufsz = data.length;
        // Capping at the chunk length keeps the buffer view no larger than a short chunk, so a
        // 10-byte chunk uses a 10-byte view.
        if (bufsz > _length) {
            bufsz = (int) _length;
        }
        long  off  = _offset;
        long  ioff = 0;
        long  remain = _length;

        if (!begin()) {
            return;
        }
        boolean reported = false;
        try {
            _out.begin(_id);
            try {
                while (remain > 0) {
                    int sz = bufsz;
                    if (sz > remain) {
                        sz = (int) remain;
                    }
                    // Setting reported first means a throw from _out.end in the finally block is
                    // not also reported as a failure.
                    if (aborted()) {
                        reported = true;
                        completed();
                        return;
                    }
                    ByteBuffer bb = ByteBuffer.wrap(data,0,sz);
                    _in.read(off,bb);
                    if (aborted()) {
                        reported = true;
                        completed();
                        return;
                    }
                    // flip makes the range up to the position the read left become the bytes
                    // passed to write.
                    bb.flip();
                    _out.write(_id,ioff,bb);
                    remain -= sz;
                    off += sz;
                    ioff += sz;
                }
            } finally {
                _out.end(_id);
            }
            completed();
        } catch (Throwable t) {
            // A failure in begin, read, write or end reaches the Chunker once, unless the abort
            // path has already reported completion.
            if (!reported) {
                failed(t);
            }
        }
    }
}
