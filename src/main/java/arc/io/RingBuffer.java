package arc.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ring buffer is a byte array used for buffering data flows between producers (writers) and consumers (readers), with two indices: 
 * one for writing into the buffer and another for reading from the buffer. While the end of the buffer is reached, or the buffer is full or empty 
 * the read and write behavior remain standard.
 * 
 * Reader and writer use implicit {@link ReentrantLock lock} object to lock resources, work in thread safety mode by default, and do not requires 
 * any synchronization, but the whole RingBuffer is not thread-safe, especially if readers and writers use exclusive methods explicitly.  
 */
public class RingBuffer implements Closeable {
	
	//the buffer contents
	private byte [] _buffer;
	
	//read/write indexes
	private int _start, _end;	
	
	/**
	 * Written under the lock but read without it in write(), fill() and closed(), so those checks
	 * may see a slightly stale value.
	 */
	private boolean _closed;	
	
	/**
	 * _notFull wakes writers waiting for room and _notEmpty wakes readers waiting for data. Both
	 * must be used while _lock is held.
	 */
	private final ReentrantLock _lock = new ReentrantLock();
	private final Condition _notFull = _lock.newCondition();
	private final Condition _notEmpty = _lock.newCondition();
	
	/**
	 * Create a ring buffer with a specified size.
	 * 
	 * @param size is the size of contents {@code byte[]}
	 */
	public RingBuffer(int size) {
		
		if (size > 0) {
			_buffer = new byte [size];
		}else {
			throw new IllegalArgumentException("invalid  size " + size);
		}
	}
	
	
	/**
	 * Get the ring buffer's contents.
	 * <p> The holder of the returned byte array is responsible for synchronization.</p>
	 * 
	 * @return the internal {@code byte [] } buffer
	 */
	public byte [] contents() {
		
		// Returns the backing array itself, not a copy, so writes through it bypass the indices
		// and the lock.
		return _buffer;
	}
	
	
	/**
	 * Get the ring buffer's size.
	 * 
	 * @return the buffer length
	 */
	public int size() {		
		
		return _buffer.length;
	}
	
	/**
	 * Compute the free space available in the ring buffer.
	 * 
	 * @return the free space length
	 */
	public int free() {
		
		// _start == _end means empty, so the whole length is free. Example: length 8, start 2, end
		// 6 gives 8 - 4 = 4 free. When wrapped, the byte before start stays unused so that end
		// never catches start.
		try {
			
			_lock.lock();
			
			int f;
			
			if (_start == _end) {			
				f = _buffer.length;			
	    		
	    	}else {
	    		if (_start < _end) {
	    			f = _buffer.length - (_end - _start);	    	
	    		}else {
	    			f = _start - _end - 1;	    		
	    		}
	    	}
						    	
	    	return f;	    	
	    }finally {
	    	_lock.unlock();
	    }	
	}
	
	/**
	 * Compute the available space available to read from the ring buffer.
	 * 
	 * @return the available space length
	 */
	public int available() {
		
		// Mirrors free(). Example: length 8, start 6, end 2 (wrapped) gives 8 - 4 = 4 bytes
		// available.
		try {
			
			_lock.lock();			
			
			int av;		
			
			if (_start == _end) {			
				av = 0;			
	    		
	    	}else {
	    		if (_start < _end) {
	    			av = _end - _start;	    	
	    		}else {
	    			av = _buffer.length - (_start - _end);	    		
	    		}
	    	}
					    	
	    	return av;
	    	
	    }finally {
	    	_lock.unlock();
	    }	
	}

	/**
	 * Write bytes into the ring buffer starting from the buffer's begin offset. 
	 * This method writes bytes as are can, which means that only free space are available in the ring buffer, 
	 * but writes at most the {@code length} bytes.
	 * <p> Conditioned waiting for more free space available is not used here. 
	 * In case the buffer has no enough room for all data the producer may receive the written bytes and continue the writing until all data are written.  
	 * Please note that the {@code begin} attribute is the start position in the {@code data} buffer, and not the RingBuffer itself.</p>
	 * <p> The {@code length} attribute may specify more bytes than available to write in the ring buffer.</p>
	 * <p> In case the buffer has been closed, {@code -1} is returned.</p>
	 * 
	 * @param data is the byte buffer containing the written data
	 * @param begin is the start offset from which the readable bytes are
	 * @param length is the number of readable bytes
	 * @return the written bytes size, {@code -1} if the buffer is closed 
	 * @throws NullPointerException in case a null {@code data} is passed
	 * @throws IllegalArgumentException in case of an improper begin offset or length
	 */
	public int write(byte [] data, int begin, int length) {
		
		if (data == null) {
			throw new NullPointerException("data is null");
		}
		
		if (begin < 0 || begin > data.length) {
			throw new IllegalArgumentException("invalid begin " + begin);
		}
		
		if (length < 0 || (length + begin) > data.length) {
			throw new IllegalArgumentException("invalid length " + length);
		}		
		
		
		if (_closed) {
			return -1;
		}
		
		try {
			
			_lock.lock();
								
	
			int written;
			
			// Data occupies [_start, _end). The first run copies into the tail up to the array
			// end. A second run wraps to index 0 only if start is past 0, and it stops one short
			// of start so that end never catches start and looks empty.
			if (_end > _start) {
				
				written = Math.min(length, _buffer.length - _end);
				
				System.arraycopy(data, begin, _buffer, _end, written);
							
				int remaing = length - written;
				
				//write first run
				incrementEnd(written);				
				
				//write second run
				if ((remaing > 0) && _end == _buffer.length && _start > 0) {
					
					resetEnd();
					// Example: start 3, after wrap end 0, so at most 3 - 0 - 1 = 2 bytes go into
					// the head.
					int secondStep = Math.min(remaing, _start - _end - 1);
					if (secondStep > 0) {
						
						System.arraycopy(data, begin + written, _buffer, 0, secondStep);
						
						incrementEnd(secondStep);
						
						written += secondStep;
					}
				}				
				
			}else {
				
				// When empty, both indices are rewound to 0 so the whole array is usable in one
				// contiguous run.
				if (_start == _end) {
					reset();
					written = Math.min(length, _buffer.length - _end);
				}else {
					written = Math.min(length, _start - _end - 1);
				}
				
				System.arraycopy(data, begin, _buffer, _end, written);
				
				_notEmpty.signal();
				
				_end += written;
			}
			
			return written;			
		
		}finally {			
			_lock.unlock();
		}
	}
	
	
	/**
	 * Write bytes into the ring buffer starting from the buffer's begin offset.
	 * The method blocks until the expected bytes was written.
	 * <p> Conditioned waiting for more free space available is used here, and the method waits for more 
	 * writable room until all bytes are  written or the buffer is closed.</p>  
	 * <p> The {@code length} attribute may specify more bytes than available to write 
	 * the number of expected bytes.</p>
	 * <p> In case the buffer is closed, {@code -1} is returned.</p>
	 * 
	 * @param data is the byte buffer containing the written data
	 * @param off is the start offset from which the writable bytes are
	 * @param len is the number of writable bytes
	 * @return the written bytes size, {@code -1} if the buffer is closed
	 */
	public int writeBlocking(byte [] data, int off, int len) {
		
		// ReentrantLock lets the nested write()/free() calls reacquire the lock.
		// awaitUninterruptibly releases it while waiting, so readers can make room.
		try {
			
			_lock.lock();			
		
			
			int done = 0;					
			int written;
			
			while(true) {
				
				written = write(data, off + done, len - done);
				if (written == -1) {
					System.out.println("write EOF");
					_notEmpty.signalAll();
					return -1;
				}else {
					done += written;
				}
				
				if (done >= len) {
					return done;
				}
				
				//writing is blocked		
				while ((free() == 0) && (_closed == false)) {
					_notFull.awaitUninterruptibly();
				}
			}
	        
		}finally {			
			_lock.unlock();
		}
	}
	
	
	/**
	 * Write bytes into the ring buffer starting from the buffer's begin offset. 
	 * Contents are read from the provided input stream.
	 * <p>This method will store at most the {@code length} bytes into the ring buffer.</p>
	 * <p> Conditioned waiting for more free space available is not used here. 
	 * In case the buffer has no enough room for all desired bytes a producer may make another attempt for writing 
	 * into the same ring after its liberation (see {@link #read(byte[], int, int) read}).</p>
	 * <p> In case the buffer has been closed, {@code -1} is returned.</p>
	 * <p> If the read source does not provide any bytes -1 is returned.</p>
	 * <p> If an I/O error occur, the method will throw an {@code IOException}</p>
	 * <p>In any other non shown case, {@code -1} is not taken in account to avoid read blocks</p>
	 * 
	 * @param in is a byte source
	 * @param length is the number of readable bytes
	 * @return the written bytes size, {@code -1} if the no more contents is available, the buffer is closed 
	 * @throws IllegalArgumentException in case of a negative length
	 */
	public int fill(InputStream in, int length) throws IOException {
		
		
		// Same index layout as write(), but the bytes come straight from the stream. A short read
		// is accepted, and a wrap is attempted only when the first run filled exactly to the array
		// end.
		if (length < 0) {
			throw new IllegalArgumentException("invalid length " + length);
		}
		
		if (_closed) {
			return -1;
		}
		
		try {
			
			_lock.lock();
					
			
			int read, done;
			
			if (_end > _start) {
				
				done = Math.min(length, _buffer.length - _end);				
				
				read = in.read(_buffer, _end, done);
				
				
				if (read == -1) {
					return -1;
				}
				
				done = read;
							
				int remaing = length - done;
				
				//write first run
				incrementEnd(done);				
				
				//write second run
				if ((remaing > 0) && _end == _buffer.length && _start > 0) {
					
					resetEnd();
					int secondStep = Math.min(remaing, _start - _end - 1);
					if (secondStep > 0) {
						
						read = in.read(_buffer, 0, secondStep);
						
						// End of stream after the first run reports the bytes already stored, not
						// -1, so no data is lost to the caller.
						if (read == -1) {
							return done;
						}
						
						incrementEnd(read);
						
						done += read;
					}
				}				
				
			}else {
				
				if (_start == _end) {
					reset();
					done = Math.min(length, _buffer.length - _end);
				}else {
					done = Math.min(length, _start - _end - 1);
				}
				
				read = in.read(_buffer, _end, done);
				
				if (read != -1) {					
					
					done = read;
					
					_notEmpty.signal();
					
					_end += done;
				
				}else {
					return -1;
				}
			}
			
			return done;			
		
		}finally {			
			_lock.unlock();
		}
	}	
	
	/**
	 * Reads the next byte of data from this ring buffer.
	 * <p> Only bytes that are available is read from the buffer, 
	 * and it is left to the user the responsibility to be sure that no bytes are left to be read before invoke {@link #close() close}.</p>
	 * <p> If there's no available bytes the reader waits 10ms, then recheck for available.
	 * The return value is -1 if there is no available bytes and the buffer is closed.</p>
	 * <p> The value byte is converted into an {@code int}. 
	 * The return value is a number between 0 and 255.</p>
	 * 
	 * @return the next byte of data, or -1 if there is no bytes
	 */
	public int read() throws InterruptedIOException {
		
		// Polls every 10 ms and releases the lock while sleeping so writers can progress; it does
		// not use _notEmpty. Interruption surfaces as InterruptedIOException.
		try {
			
			_lock.lock();
			
			if ( (available() == 0) && _closed) {				
				return -1;
			}
			
			if (available() > 0) {
				return readNext();				
			}else {
				do {
					
					_lock.unlock();

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {							
						_lock.lock();
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
					
					_lock.lock();
					
					if (available() > 0) {
						return readNext();
					}
					
				} while(_closed == false);
	        
	            return -1;
	        }
			
	    }finally {
	    	_lock.unlock();
	    }
	}
	
	/**
	 * Reads bytes from this {@link RingBuffer ringbuffer} and stores them into the provided byte array buffer. 
	 * This method will copy at most the {@code length} bytes into the {code data} buffer, 
	 * starting from the buffer's begin offset.
	 * <p>Only bytes that are available is read from the buffer, 
	 * and it is left to the user the responsibility to be sure that no bytes are left to be read before invoke {@link #close() close}.</p>
	 * <p> When number of available bytes is less than {@code length} then the actual available size is consumed.</p>
	 * <p> Conditioned waiting for some data is not used here. If the reading ringbuffer has no enough data then
	 * the original producer needs to refill the said buffer</p>   
	 * <p> In case the buffer is closed and empty, {@code -1} is returned. If there's no available bytes 0 is returned.</p>
	 * 
	 * @param data is the byte buffer that get the data
	 * @param begin is the start position in the {@code data} buffer
	 * @param length is the number of usable bytes
	 * @return the read bytes size or -1 if the buffer is closed and there is no unread data left
	 * @throws NullPointerException in case a null {@code data} is passed
	 * @throws IllegalArgumentException in case of an improper begin offset or length
	 */
	public int read(byte [] data, int begin, int length) {
		
		if (data == null) {
			throw new NullPointerException("data is null");
		}
		
		if (begin < 0 || begin > data.length) {
			throw new IllegalArgumentException("invalid begin " + begin);
		}
		
		if (length < 0 || (length + begin) > data.length) {
			throw new IllegalArgumentException("invalid length " + length);
		}		
		
		
		try {
			
			_lock.lock();
			
			int firstStep = 0, secondStep = 0;
			
			// Empty returns 0 while the buffer is open, and -1 only once it is closed, so callers
			// can tell "wait" from "end".
			if (_start == _end) {								
				
				return (_closed) ? -1 : 0;				
			}
				
			
			
			if (_end > _start) {
				firstStep = Math.min(length, _end - _start);
				
			}else {
				// When wrapped, the first run reads only up to the array end; the second run then
				// continues from index 0.
				firstStep = Math.min(length, _buffer.length - _start);
			}
			
			//read first run
			
			System.arraycopy(_buffer, _start, data, begin, firstStep);
			
			
			incrementStart(firstStep);	
			
			int remaining = length - firstStep;
			// After the first run, start may have wrapped to 0 via incrementStart, which makes
			// _end > _start true for the head portion.
			if ((remaining > 0) && (_end > _start)) {//if remaining read second run
				
				secondStep = Math.min(remaining, (_end - _start));
				if (secondStep > 0) {
					System.arraycopy(_buffer, _start, data, begin + firstStep, secondStep);
					incrementStart(secondStep);
				}	
			}
			
			return firstStep + secondStep;
		
		}finally {			
			_lock.unlock();
		}
	}
	
	/**
	 * Reads bytes from this {@link RingBuffer ringbuffer} and stores them into the provided byte array buffer.
	 * This method will copy at most {@code data.length} bytes into the {code data} buffer.
	 * <p>Only bytes that are available is read from the buffer, 
	 * and it is left to the user the responsibility to be sure that no bytes are left to be read before invoke {@link #close() close}.</p>
	 * <p> When number of available bytes is less than {@code data.length} then the actual available size is consumed.</p>
	 * <p> Conditioned waiting for some data is not used here. If the reading ringbuffer has no enough data then
	 * the original producer needs to refill the said buffer</p>   
	 * <p> In case the buffer is closed and empty, {@code -1} is returned. If there's no available bytes 0 is returned.</p>
	 * 
	 * @param data is the byte buffer that get the data
	 * @return the read bytes size or -1 if the buffer is closed and there is no unread data left
	 */
	public int read(byte [] data) {
		return read(data, 0, data.length);
	}
	
	/**
	 * Read bytes from the ring buffer. This method reads bytes as possible, 
	 * which means that only bytes available in the ring buffer will be read,
	 * but reads at most the {@code len} bytes.
	 * <p> The reader waits until all the desired number of bytes are read or the buffer is closed.</p>
	 * <p> In case the buffer is closed and no bytes were read, {@code -1} is returned.</p>
	 * 
	 * @param data is the byte buffer that get the data
	 * @param off is the start position in the {@code data} buffer
	 * @param len is the number of usable bytes
	 * @return the read bytes size, {@code -1} if the buffer is closed and nothing was read
	 * @throws NullPointerException in case a null {@code data} is passed
	 * @throws IllegalArgumentException in case of an improper offset or length
	 */
	public int readBlocking(byte [] data, int off, int len) {
		
		// Keeps reading until len bytes are read or close. A close after partial data returns the
		// partial count, and -1 only when nothing was read.
		try {
			
			_lock.lock();			
			
			
			int done = 0;					
			int read;
			
			while(true) {
				
				read = read(data, off + done, len - done);
				if (read == -1) {					
					_notFull.signalAll();
					return (done == 0) ? -1 : done;
				}else {
					done += read;
				}
				
				if (done >= len) {
					_notFull.signal();
					break;
				}
				
				//reading is blocked		
				while ((available() == 0 ) && (_closed == false)) {					
					_notEmpty.awaitUninterruptibly();
				}
			}
			
			return done;
	        
		}finally {			
			_lock.unlock();
		}
	}
	
	
	/**
	 * Close the ring buffer. This will release any attempt to read data from the contents.
	 * It is left to the user the responsibility to be sure that no bytes are left to be written 
	 * or read in the ring contents before invoke it. 
	 * This can be checked with {@link #free() free} and {@link #available() available} methods.
	 */
	@Override
	public void close() {
		
		try {
			
			_lock.lock();	
						
			_notEmpty.signalAll();
			_notFull.signalAll();
					
			_closed = true;
			
		}finally {			
			_lock.unlock();
		}
	}
	
	
	/**
	 * Check if the ring buffer has been closed.
	 * <p> Note that may be some data available into this ring buffer when closed.</p>
	 * @return true if the ring buffer has been closed, false otherwise
	 */
	public boolean closed() {
		return _closed;
	}
	
	/**
	 * Not locked and does not signal. Calling it with unread data discards that data.
	 */
	public void reset() {
		_start = _end = 0;
	}
	
	
	private void resetEnd() {
		_end = 0;
	}		
	
	private int readNext() {
		
		final int result = _buffer[_start] & 0xFF;
		
		incrementStart(1);
		
		return result;
	}

	/**
	 * Signals before moving start, which is harmless because the lock is held until the caller
	 * unlocks. If start reaches the array end and end is also there, the buffer is empty and both
	 * rewind to 0.
	 */
	private void incrementStart(int firstStep) {
		_notFull.signal();
		
		_start += firstStep;

		if (_start == _buffer.length) {			
			_start = 0;
			
			if (_end == _buffer.length) reset();
		}
	}	
	

	/**
	 * End may equal the array length here; write() and fill() then wrap it with resetEnd() before
	 * reusing the head.
	 */
	private void incrementEnd(int done) {
		_end += done;				
		_notEmpty.signal();				
	}	
	
}
