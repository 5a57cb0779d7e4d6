/*
 * Reads fixed-size values from a stream wrapped in a DataInputStream. Values are big-endian by
 * default, or little-endian after setToLittleEndian, and DataStreamIo handles the little-endian
 * and unsigned forms. Each read adds its byte width to a running count _pos, so streamPosition()
 * reports bytes consumed since construction or the last resetStreamPosition. Byte order is a plain
 * flag, so it can be switched between any two reads.
 */
package arc.streams;

import arc.io.DataStreamIo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads primitive values from an input stream, keeping track of the stream position.
 * 
 * Methods of this class support optional swapping from big-endian to little-endian.
 */
public class DataInterchangeInputStream
{
    private DataInputStream _in;
    private boolean _bigEndian;
    /**
     * A count kept by this class, not the wrapped stream's own offset.
     */
    private long _pos;

    public DataInterchangeInputStream(InputStream in) {
        _in = new DataInputStream(in);
        _bigEndian = true;
        _pos = 0;
    }
    
    public void setToLittleEndian() {
        _bigEndian = false;
    }
    
    public void setToBigEndian() {
        _bigEndian = true;
    }
    
    public void resetStreamPosition() {
        _pos = 0;
    }
    
    public long streamPosition() {
        return _pos;
    }
    
    public byte readByte() throws IOException {
        _pos ++;
        return _in.readByte();
    }
    
    public int readUnsignedByte() throws IOException {
        _pos ++;
        return _in.readUnsignedByte();
    }
    
    public int readInt() throws IOException {
        _pos += 4;
        if (_bigEndian) {
            return _in.readInt();
        } else {
            return DataStreamIo.readIntLE(_in);
        }
    }

    public long readUnsignedInt() throws IOException {
        _pos += 4;
        
        if (_bigEndian) {
            return DataStreamIo.readUnsignedInt(_in);
        } else {
            return DataStreamIo.readUnsignedIntLE(_in);
        }
    }
    
    public short readShort() throws IOException {
        _pos += 2;
        if (_bigEndian) {
            return _in.readShort();
        } else {
            return DataStreamIo.readShortLE(_in);
        }
    }

    public int readUnsignedShort() throws IOException {
        _pos += 2;
        if (_bigEndian) {
            return DataStreamIo.readUnsignedShort(_in);
        } else {
            return DataStreamIo.readUnsignedShortLE(_in);
        }
    }
    
    public long readLong() throws IOException {
        _pos += 8;
        if (_bigEndian) {
            return DataStreamIo.readLong(_in);
        } else {
            return DataStreamIo.readLongLE(_in);
        }
    }
    
    public float readFloat() throws IOException {
        _pos += 4;
        if (_bigEndian) {
            return _in.readFloat();
        } else {
            // The four bytes are assembled little-endian first and then reinterpreted as float
            // bits.
            int ii = DataStreamIo.readIntLE(_in);
            return Float.intBitsToFloat(ii);
        }
    }
    
    /**
     * Reads a signed 16.16 fixed point value.
     */
    public float readFixedPoint32() throws IOException {
        _pos += 4;
        int ii;
        if (_bigEndian) {
            ii = _in.readInt();
        } else {
            ii = DataStreamIo.readIntLE(_in);
        }
        // Example: the int 0x00018000 (little-endian bytes 00 80 01 00) gives 98304 / 65536 = 1.5.
        return ii / 65536.0f;
    }

    /**
     * Reads an unsigned 16.16 fixed point value.
     */
    public float readUnsignedFixedPoint32() throws IOException {
        _pos += 4;
        long ii;
        if (_bigEndian) {
            ii = DataStreamIo.readUnsignedInt(_in);
        } else {
            ii = DataStreamIo.readUnsignedIntLE(_in);
        }
        // Read unsigned, so the result ranges from 0 up to just under 65536.
        return (float)(ii / 65536.0);
    }

    /**
     * Reads a signed 8.8 fixed point value.
     */
    public float readFixedPoint16() throws IOException {
        _pos += 2;
        short ii;
        if (_bigEndian) {
            ii = _in.readShort();
        } else {
            ii = DataStreamIo.readShortLE(_in);
        }
        // Example: the short 0x0180 gives 384 / 256 = 1.5.
        return ii / 256.0f;
    }
    
    public String readAsciiString(int length) throws IOException {
        // Bytes read by this call are added to the position.
        _pos += length;
        return DataStreamIo.readAsciiString(_in, length);
    }

    public void read(byte[] data) throws IOException {
        // Adds the count the read returned, which can be less than data.length.
        _pos += _in.read(data);
    }

    /**
     * mark and reset act only on the wrapped stream; _pos keeps counting from where it was.
     */
    public void mark(int readLimit) {
        _in.mark(readLimit);
    }

    public void reset() throws IOException {
        _in.reset();
    }

    public long skipBytes(long len) throws IOException {
        // The skip may move fewer bytes than asked, and only the count actually skipped is added.
        long n = _in.skip(len);
        _pos += n;
        return n;
    }
}
