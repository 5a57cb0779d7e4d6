package arc.io.striping;

import arc.io.chunking.ChunkCopyOperation;
import arc.io.chunking.ChunkingOutput;

import java.nio.ByteBuffer;

//! Adapter from chunk based copies.
public class StripeCopyOperation extends ChunkCopyOperation {
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public StripeCopyOperation(Striper striper,Object oid,long id,long offset,long length,ChunkingOutput out,byte[] data) {
		// The chunk length is taken from the buffer size, not from the length argument, so a short
		// final read still reports a full chunk.
		super(null,oid,id,null,offset,length,out,data.length);
		_striper = striper;
		_data = data;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////
	
	protected void completed() {
		_striper.completed(this);
	}
	
	protected void failed(Throwable t) {
		_striper.failed(this,t);
	}

	public void execute(byte[] data) {
		// An operation aborted before it began has already reported completion through abort().
		if (!begin()) return;
		try {
			output().begin(chunkId());					
			try {
				// Init bytebuffer with data
				ByteBuffer bb = ByteBuffer.wrap(_data,0,(int) length());


				// Write out buffer
				output().write(chunkId(),offset(),bb);
			}
			// Always end the chunk.
			finally {
				output().end(chunkId());
			}
		}
		// Trap error and report upstream.
		catch (Throwable t) {
			// Any error from begin, write or end is reported upstream instead of thrown, so the
			// pool thread survives and the slot count drops once.
			failed(t);
			return;
		}			

		// Completed
		completed();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////////////////
	
	private Striper _striper;
	private byte[] _data;

}
