package arc.io.striping;

import arc.io.chunking.ChunkCopyOperation;
import arc.io.chunking.ChunkWriterQueue;
import arc.io.chunking.ChunkingOutput;
import arc.streams.LongInputStream;

//! Utility class for splitting a stream into arbitrary sized objects.
public class Striper {
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public Striper(Object oid,int chunkSize,long maxObjectSize,int objectSetSize) {
		this(oid,chunkSize,maxObjectSize,objectSetSize,Integer.MAX_VALUE);
	}

	public Striper(Object oid,int chunkSize,long maxObjectSize,int objectSetSize,int maxNbThreads) {
		_oid = oid;
		_csize = chunkSize;
		_maxObjectSize = maxObjectSize;
		_objectSetSize = objectSetSize;
		_maxNbThreads = maxNbThreads;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Abort Interface
	///////////////////////////////////////////////////////////////////////////
		
	//! Abort the copy. Should be called concurrently to any copy operations.
	/*! 
	 * This method is thread-safe and reentrant, and can  be called concurrently from any number of threads.
	 * This method returns immediately.
	 */
	public void abort() {
		synchronized (this) {
			_aborted = true;
		}
		ChunkWriterQueue.abortAll(_oid);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Accessor Interface
	///////////////////////////////////////////////////////////////////////////
	
	//! Return the chunk size used for striping large files.
	private int chunkSize() {
		return _csize;
	}
	
	//! Return the max size of an object after separating out into chunks.
	private long maxObjectSize() {
		return _maxObjectSize;
	}

	//! Return the number of objects in a set
	private int objectSetSize() {
		return _objectSetSize;
	}
	
	//! Return the root object id.
	private Object objectId() {
		return _oid;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Tracking
	///////////////////////////////////////////////////////////////////////////
	
	//! Has the transfer been aborted?	
	private synchronized boolean aborted() {
		return _aborted;
	}
	
	//! Clear the aborted flag and any recorded error.
	private synchronized void clearAborted() {
		_aborted = false;
		_error = null;
	}
	
	//! Increment the number being transfered
	private synchronized boolean incNb() throws Throwable {
		// Blocks while every slot is taken; completion only notifies when the count reaches zero,
		// so a waiting caller resumes after all running copies finish.
		while (_nb >= _maxNbThreads) {
			// Wait for notifyAll()
			try {
				wait();
			}
			catch (Throwable t) {}
			
			// User aborted?
			if (_aborted) return false;
			
			// Upstream error?
			if (_error != null) throw _error;
		}
		
		// Take one of the available thread slots.
		_nb += 1;
		return true;
	}

	//! Notification of completion
	protected synchronized void completed(ChunkCopyOperation op) {
		_nb -= 1;
		// Wakes both a caller waiting for a slot and one waiting for the whole copy.
		if (_nb == 0) notifyAll();
	}

	//! Notification of failure
	protected synchronized void failed(ChunkCopyOperation op,Throwable t) {
		// Record the first error only.
		if (_error == null) _error = t;
		
		// Notify end
		_nb -= 1;
		// A failure releases its slot the same way as a completion, so every submitted operation
		// decrements the count exactly once.
		if (_nb == 0) notifyAll();		
	}

	//! Block until copy completed.
	private synchronized void waitToComplete() throws Throwable {
		// Already have an error? Fast fail.
		if (_error != null) throw _error;
		
		// Wait for completion
		while (_nb > 0) {
			try {
				wait();
			}
			catch (Throwable t) {}

			// Upstream error? Fast stop
			if (_error != null) throw _error;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Main API
	///////////////////////////////////////////////////////////////////////////

	//! Copy inputstream to appropriate chunks in storage location designated by outputStream.
	/*! 
	 * This method parallelizes stripe copies by scheduling a copy from stream
	 * into each stripe on a separate thread.
	 *  
	 * @param is Data source.
	 * @param out Data sink, with support for random access.
	 * 
	 * @return The max ID of the chunks transfered.
	 */
	public long copy(LongInputStream is,ChunkingOutput out) throws Throwable {
		// Clear any old abort
		clearAborted();
				
		// Run, finding parts and submitting to thread pool
		long fileSize = is.length();
		long mos = _maxObjectSize;
		if (_maxObjectSize == Long.MAX_VALUE) {
			// Unlimited object size is split across the set, as in the test harness.
			mos = fileSize/_objectSetSize;
			
			// Get the nearest chunk boundary... and use that.
			mos += _csize - (mos%_csize);
		}
		// mos should be a multiple of the chunk size; any remainder is dropped, e.g. 25,000,000
		// with 10,000,000 chunks gives 2 parts.
		int partsPerObject = (int) (mos/_csize);
		int partsPerSet = partsPerObject * _objectSetSize;
		long setSize = ((long) partsPerSet) * ((long) _csize);

		// Process
		long remain = fileSize;
		long off = 0,maxId = 0;
		long submitted = 0;
		while (remain > 0) {
			// Abort check
			if (aborted()) {
				return maxId;
			}
			
			// Read from stream
			byte[] data = new byte[_csize];
			int size = 0;
			size = is.read(data);
			if (size == -1) break;
			// Keeps reading until the chunk is full or the stream ends, so every part except the
			// last is exactly one chunk long.
			while ((size != -1) && (size != data.length)) {		
				int len = data.length - size;
				int rsize = is.read(data,size,len);
				if (rsize == -1) break;
				size += rsize;
			}
			
			// Get part and stripe based on the offset into the input stream
			int part = (int) (off/_csize); 
            // With chunk 10,000,000, 3 parts per object and 5 objects per set, a set covers
            // 150,000,000 bytes; offset 160,000,000 is part 16, set 1, row 3, col 1, id 6.
            int set = (int) (off/setSize);
            int row = part/(_objectSetSize);
            int col = part - (row * _objectSetSize);
			int id = col + (_objectSetSize * set);

			// Get the offset into the object. We need to remove any 
			// offsets that appear in previous sets.
			long ooff = ((long) row*_csize) - (set * ((long) partsPerObject*_csize));
            			
			// Create a part copy operation, to be executed by a thread pool.
			// If it fails, abort all pending copies for this object.
			ChunkCopyOperation cop = new StripeCopyOperation(this,_oid,id+1,ooff,size,out,data) {
				protected void failed(Throwable t) {
					super.failed(t);
					ChunkWriterQueue.abortAll(Striper.this._oid);
				}
			};
			
			// Get the nth available thread slot.
			if (!incNb()) return maxId;

			// Submit
			ChunkWriterQueue.submit(cop);
			++submitted;

			// Save max oid so far
			if (id > maxId) maxId = id;
			
			// Move along...
			remain -= size;
			off += size;
		}
		
		// Didn't copy anything?
		if (submitted == 0) return 0;
		
		// Wait for threads to complete or transfer to be aborted.
		waitToComplete();

		// Return max chunk {1.*, ...} transfered.
		return maxId + 1;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Variables
	///////////////////////////////////////////////////////////////////////////
	
	private Object _oid;
	private int _csize;
	private long _maxObjectSize;
	private int _objectSetSize;
	
	// Transfer tracking
	private long _nb;
	private int _maxNbThreads;
	private Throwable _error;
	private boolean _aborted;
}
