package arc.utils;

import java.util.Stack;

/**
 * Pool of reusable character buffers.
 */

@Deprecated
public class StringBufferPool {

    /**
     * Non-null empty string
     */
    public static final String EMPTY_STRING = new String();

    /**
     * _maxNbToPool starts at this same value of 10000.
     */
    public static final int DEFAULT_MAX_NB_TO_POOL = 10000;

    /**
     * Customizable version of StringBuffer.
     */
    public static class Buffer implements CharSequence {

        // The default allocation length is used to allocate more than is
        // strictly
        // required by an append operation, to avoid repeated re-allocation.
        public static final int DEFAULT_ALLOC_SIZE = 64;

        /**
         * Constructor with default allocation
         */
        public Buffer() {
            _data = allocate(null, DEFAULT_ALLOC_SIZE);
            _length = 0;
            _s = null;
        }

        /**
         * Constructor with allocation
         */
        public Buffer(int alloc) {
            _data = allocate(null, alloc);
            _mark = 0;
            _length = 0;
            _s = null;
        }

        /**
         * Constructor with initial contents
         */
        public Buffer(char[] data, int offset, int length) {
            // The caller's array is copied, so later changes to it do not affect this buffer. All
            // storage comes from allocate, which adds to the pool-wide character count.
            _data = allocate(null, length);
            System.arraycopy(data, offset, _data, 0, length);
            _mark = 0;
            _length = length;
            _s = null;
        }

        /**
         * @see java.lang.StringBuffer#toString()
         */
        public synchronized String toString() {

            // An empty buffer returns the shared EMPTY_STRING and caches nothing.
            if (_s == null) {
                if (_length == 0) {
                    return EMPTY_STRING;
                }
                _s = new String(_data, 0, _length);
            }
            return _s;
        }

        /**
         * @see java.lang.StringBuffer#charAt(int)
         * @param index
         */
        public char charAt(int index) {

            if (_s == null) {
                return _data[index];
            }
            return _s.charAt(index);
        }

        /**
         * Returns the allocated length of the buffer.
         */
        public int allocLength() {
            return _data.length;
        }

        /**
         * Returns the real length of objects in it.
         * 
         * @see java.lang.StringBuffer#length()
         */
        public int length() {
            if (_s == null) {
                return _length;
            }
            return _s.length();
        }

        /**
         * Erases the contents of the object.
         */
        public synchronized void clear() {
            // The char array is kept, so a pooled buffer reuses its capacity. Old characters are
            // not erased, only hidden by the length.
            _mark = 0;
            _length = 0;
            _s = null;
        }

        /**
         * Mark the current end of the buffer.
         */
        public synchronized void mark() {
            _mark = _length;
        }

        /**
         * Reset the end of the buffer to the marked location.
         */
        public synchronized void resetToMark() {
            // Truncates back to the last mark. clear resets the mark to 0.
            _length = _mark;
            _s = null;
        }

        /**
         * @see java.lang.StringBuffer#subSequence(int, int)
         */
        public synchronized CharSequence subSequence(int start, int end) {
            // Copies into a new Buffer that get never handed out, so it is not counted in _alloc,
            // but its storage is added to _size.
            return new Buffer(_data, start, end - start);
        }

        /**
         * @see java.lang.StringBuffer#capacity()
         */
        public synchronized int capacity() {
            return _data.length;
        }

        /**
         * @see java.lang.StringBuffer#ensureCapacity(int)
         * @param size
         */
        public void ensureCapacity(int size) {
            this.ensureCapacity(size, DEFAULT_ALLOC_SIZE);
        }

        /**
         * In addition to the behavior of
         * {@link #ensureCapacity(int)}, the actual amount of heap space
         * that is allocated is equal to size plus the alloc amount.
         * 
         * @param size
         * @param alloc
         *            Specify additional allocation space.
         */
        public synchronized void ensureCapacity(int size, int alloc) {

            // Clearing the cache here is what invalidates toString before any append writes to
            // _data.
            if (_s != null) {
                _s = null;
            }
            // Growth reserves alloc extra characters: a full 64-char buffer appending one char
            // gets a new array of 65 + 64 = 129.
            if (_data.length < size) {
                _data = allocate(_data, size + alloc);
            }
        }

        /**
         * Simply converts the object to a string and appends it to the
         * Buffer.
         * 
         * @param o
         */
        public void append(Object o) {
            this.append(o.toString());
        }

        /**
         * Appends a single character to the Buffer.
         * 
         * @param ch
         */
        public synchronized void append(char ch) {
            this.ensureCapacity(_length + 1);
            _data[_length] = ch;
            _length++;
        }

        /**
         * Appends a string to the Buffer.
         * 
         * @param s
         */
        public synchronized void append(String s) {
            this.append(s, DEFAULT_ALLOC_SIZE);
        }

        /**
         * Appends a string to the Buffer.
         * 
         * @param s
         */
        public synchronized void append(String s, int alloc) {

            if (s == null) {
                return;
            }
            int slen = s.length();
            if (slen == 0) {
                return;
            }

            this.ensureCapacity(this.length() + slen, alloc);
            s.getChars(0, slen, _data, _length);
            _length += slen;
        }

        /**
         * Appends a character array to the Buffer.
         * 
         * @param s
         */
        public synchronized void append(char[] s) {

            if (s == null) {
                return;
            }
            int slen = s.length;
            this.ensureCapacity(this.length() + slen);
            System.arraycopy(s, 0, _data, _length, slen);
            _length += slen;
        }

        /**
         * Appends part of a character array to the Buffer.
         * 
         * @param s
         * @param offset
         *            Offset within the array to start at
         * @param length
         *            Number of characters to be used.
         */
        public synchronized void append(char[] s, int offset, int length) {

            // A null or empty array is ignored whatever offset and length say.
            if (s == null || s.length == 0) {
                return;
            }
            this.ensureCapacity(this.length() + length);
            System.arraycopy(s, offset, _data, _length, length);
            _length += length;
        }

        private char[] _data;
        private int _mark;
        private int _length;
        private String _s;
    }

    public static class Info {
        public long nbAlloc;
        public long nb;
        public long nbOfCharacters;
        public long sizeInBytes;
        public int maxNbToPool;
        public long nbInPool;
        public long sizeInPoolInBytes;
    }

    /**
     * Retrieve an instance, using default allocation for the size
     * {@link Buffer#DEFAULT_ALLOC_SIZE}. The returned buffer must be returned to
     * the pool when this instance is no longer used.
     */
    public static synchronized Buffer get() {
        return get(Buffer.DEFAULT_ALLOC_SIZE);
    }

    /**
     * Retrieve an instance. The returned buffer must be returned to the pool when
     * this instance is no longer used.
     */
    public static synchronized Buffer get(int size) {
        Buffer sb;
        // A reused buffer only grows, with no extra slack, when it is smaller than size, so it may
        // be larger than requested.
        if (_sbs.empty()) {
            sb = new Buffer(size);
        } else {
            sb = _sbs.pop();
            sb.ensureCapacity(size, 0);
        }
        // Counts buffers handed out and not yet returned.
        _alloc++;
        return sb;
    }

    /**
     * return the string buffer to this pool
     * 
     * @param sb
     *            The object to be returned.
     */
    public static synchronized void put(Buffer sb) {
        try {
            // The exception is caught below just to print a stack trace; the extra buffer is not
            // pooled.
            if (_alloc == 0) {
                // More buffers returned than were handed out.
                throw new Exception("Too many StringBufferPool.put");
            }
            _alloc--;
            sb.clear();
            if (_sbs != null) {
                // Past the limit the buffer is dropped and its characters leave the running total.
                if (_sbs.size() < _maxNbToPool) {
                    _sbs.push(sb);
                } else {
                    _size -= sb.allocLength();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static synchronized Info info() {
        Info info = new Info();
        // Total is pooled buffers plus those currently handed out.
        info.nb = _sbs.size() + _alloc;
        info.nbAlloc = _alloc;
        info.nbOfCharacters = _size;
        // Java chars are 2 bytes each, so 100 characters report 200 bytes.
        info.sizeInBytes = _size * 2;
        info.maxNbToPool = _maxNbToPool;
        /*
         * Calculate the size of the objects in the pool.
         */
        long size = 0;
        for (Buffer b : _sbs) {
            size += b.allocLength();
        }
        info.nbInPool = _sbs.size();
        info.sizeInPoolInBytes = size * 2;

        return info;
    }

    public static synchronized int maxNumberToPool() {
        return _maxNbToPool;
    }

    public static synchronized void setMaxNumberToPool(int max) {
        _maxNbToPool = max;
        // Excess pooled buffers are discarded at once; a negative max empties the pool, and
        // isEmpty ends the loop.
        while (_sbs.size() > _maxNbToPool && !_sbs.isEmpty()) {
            Buffer b = _sbs.pop();
            _size -= b.allocLength();
        }
    }

    private static synchronized char[] allocate(char[] old, int size) {

        // The count is kept in characters: the new length is added, and when growing the old
        // length is subtracted.
        char[] data = new char[size];
        if (old != null && old.length > 0) {
            System.arraycopy(old, 0, data, 0, old.length);
            _size -= old.length;
        }
        _size += data.length;
        return data;
    }

    private static Stack<Buffer> _sbs = new Stack<Buffer>();
    private static long _alloc = 0;
    /**
     * Only decreases when put or setMaxNumberToPool discards a buffer, so it also counts buffers
     * still handed out.
     */
    private static long _size = 0; // number of characters in memory
    private static int _maxNbToPool = DEFAULT_MAX_NB_TO_POOL;
}
