package arc.streams;

import java.io.InputStream;

/**
 * Reads bit fields from an input stream, most significant bit of each byte first, through two
 * alternating 512-byte buffers.
 */
public class BitStream {
    public static class ExEndOfStream extends Exception {
        public ExEndOfStream() {
            super("Attempt to read past end of stream");
        }
    }

    public static final int BUFFER_SIZE = 512;

    public BitStream(InputStream in) {
        // Initialize the various members
        _in = in;
        _bitIdx = 0;
        _bytesA = new byte[BUFFER_SIZE];
        _bytesB = new byte[BUFFER_SIZE];
        _bytes = null;
        _bufferAValid = false;
        _bufferBValid = false;
        // Starting on the last index with no buffer and no bits left makes the first read load
        // buffer A and begin at byte 0.
        _byteIdx = BUFFER_SIZE - 1;
        _lastBitsSize = 0;
        _lastBits = 0;
        _eos = false;
    }

    public int get(int nb) throws Throwable {
        return nextBits(nb, true);
    }
    /**
     * Does not advance. The bits and the position after them are cached, so a following get or
     * consume of the same width reuses them.
     */
    public int peek(int nb) throws Throwable {
        return nextBits(nb, false);
    }
    /**
     * Moves to the next byte boundary, then scans one byte at a time for a byte-aligned nb-bit
     * pattern. A match is consumed; the end of data returns false.
     */
    public boolean seekAligned(int pattern, int nb) throws Throwable {
        boolean searching = true;
        while (searching) {
            // Align to next byte
            if ((_bitIdx > 0) && (_bitIdx < 8)) {
                if (!consume(_bitIdx)) {
                    return false;
                }
            }
            int bits = nextBits(nb, false);
            if (bits == -1) {
                return false;
            } else if (bits == pattern) {
                consume(nb);
                return true;
            } else {
                consume(8);
            }
        }
        return false;
    }

    public boolean eos() {
        return _eos;
    }
    public void close() throws Throwable {
        _in.close();
    }

    /**
     * _bitIdx counts the unread bits in the current byte, from 8 down to 1, and 0 means the next
     * byte must be fetched. Returns -1 at end of data.
     */
    public int nextBits(int nb, boolean discardAtEnd) throws Throwable {
        int r = 0;

        // check if there is a prevous request that needs discarding
        if (nb == _lastBitsSize) {
            // Reuses the result cached by a peek of the same width. Every call that advances the
            // position clears that cache.
            r = _lastBits;
            if (discardAtEnd) {
                _lastBitsSize = 0;
                _bytes = _nextBytes;
                _byteIdx = _nextByteIdx;
                _bitIdx = _nextBitIdx;
            }
        } else {
            // get the next 'nb' bits from the buffer
            int byteIdx = _byteIdx;
            int bitIdx = _bitIdx;
            byte[] bytes = _bytes;
            int remaining = nb;
            int count = 0;
            while (remaining > 0) {
                // check if we have remaining bits
                if (bitIdx == 0) {
                    // we do so - check for more
                    if (++byteIdx >= BUFFER_SIZE) {
                        // we need the next buffer
                        bytes = nextBuffer(bytes);
                        if (bytes == null) {
                            _eos = true;
                            return -1;
                        }
                        byteIdx = 0;
                    }
                    bitIdx = 8;
                }
                int mask;
                if (byteIdx >= validLength(bytes)) {
                    _eos = true;
                    return -1;
                }
                byte b = bytes[byteIdx];
                // A single bit is tested directly; r starts at 0, so only a set bit changes it.
                if (nb == 1) {
                    // get a single bit
                    mask = MASK[bitIdx];
                    if ((b & mask) == mask) {
                        r = 1;
                    }
                    --bitIdx;
                    remaining = 0;
                } else {
                    // What we have left in this byte cant satisfy
                    // the request - take what we can from this byte
                    // only
                    count = remaining;
                    if (count > bitIdx) {
                        count = bitIdx;
                    }
                    remaining -= count;
                    // Example: 3 bits from byte 1010_0000 at bitIdx 8 test masks 128, 64 and 32,
                    // set result bits 4, 0 and 1, and give 5.
                    r <<= count;
                    int bit;
                    // A zero byte contributes only zero bits, so only the index moves.
                    if (b == 0) {
                        bitIdx -= count;
                    } else {
                        // build the result
                        while (count > 0) {
                            mask = MASK[bitIdx];
                            if ((b & mask) == mask) {
                                bit = MASK[count];
                            } else {
                                bit = 0;
                            }
                            r |= bit;
                            --count;
                            --bitIdx;
                        }
                    }
                }
            }
            if (discardAtEnd) {
                // Apply the new indexing
                _byteIdx = byteIdx;
                _bitIdx = bitIdx;
                _bytes = bytes;
                _lastBitsSize = 0;
            } else {
                _lastBitsSize = nb;
                _lastBits = r;
                _nextByteIdx = byteIdx;
                _nextBitIdx = bitIdx;
                _nextBytes = bytes;
            }
        }
        return r;
    }
    /**
     * Advances nb bits without building a value. Returns false when the skip runs past the end of
     * the data.
     */
    private boolean consume(int nb) throws Throwable {
        // check if a call to skip bits is the same as the last call
        if (_lastBitsSize == nb) {
            _byteIdx = _nextByteIdx;
            _bitIdx = _nextBitIdx;
            _bytes = _nextBytes;
            // Set the size to zero so that we know to recalculate
            _lastBitsSize = 0;
            if (_bytes == null) {
                return false;
            }
        } else {
            _lastBitsSize = 0;
            // calculate and add the bits
            int nbBytes = nb / 8;
            int nbBits = nb % 8;

            // check to see if we are on a byte before we subtract the number of bits
            if (_bitIdx == 0) {
                ++nbBytes;
                _bitIdx = 8;
            }
            // add on the number of bits
            _bitIdx -= nbBits;
            // check if we need to go into the next byte
            if (_bitIdx == 0) {
                ++nbBytes;
                _bitIdx = 8;
            }
            _byteIdx += nbBytes;
            if (_byteIdx >= BUFFER_SIZE) {
                _byteIdx -= BUFFER_SIZE;
                _bytes = nextBuffer(_bytes);
                if (_bytes == null) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Alternates between buffers A and B and reads only into a buffer not marked valid. The buffer
     * being left is marked invalid so it is refilled next time. Returns null when the stream
     * yields no data.
     */
    private byte[] nextBuffer(byte[] bytes) throws Throwable {
        boolean needToRead = false;
        // Work out which byte array to use for the next read
        if (bytes == null) {
            bytes = _bytesA;
            if (!_bufferAValid) {
                needToRead = true;
                _bufferAValid = true;
            }
        } else if (_bytes == _bytesA) {
            bytes = _bytesB;
            _bufferAValid = false;
            if (!_bufferBValid) {
                _bufferBValid = true;
                needToRead = true;
            }
        } else {
            bytes = _bytesA;
            _bufferBValid = false;
            if (!_bufferAValid) {
                _bufferAValid = true;
                needToRead = true;
            }
        }
        if (needToRead) {
            // read data from the input stream into the new buffer
            int read = 0;
            while (read < BUFFER_SIZE) {
                int n = _in.read(bytes, read, BUFFER_SIZE - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            if (bytes == _bytesA) {
                _validA = read;
            } else {
                _validB = read;
            }
            if (read <= 0) {
                return null;
            }
        }
        return bytes;
    }

    /**
     * MASK[i] selects bit i counted from 1 at the low end, so MASK[8] is the top bit of a byte.
     */
    private static final int[] MASK = {
        0, 1, 2, 4, 8, 16, 32, 64, 128
    };
    private InputStream _in;
    private boolean _eos;
    private int _byteIdx;
    private int _bitIdx;
    private byte[] _bytes;
    private byte[] _bytesA;
    private byte[] _bytesB;
    private boolean _bufferAValid;
    private boolean _bufferBValid;
    private int _lastBits;
    private int _lastBitsSize;
    private byte[] _nextBytes;
    private int _nextByteIdx;
    private int _nextBitIdx;
    private int _validA;
    private int _validB;

    private int validLength(byte[] b) {
        return (b == _bytesA) ? _validA : _validB;
    }
}
