/*
 * Reads and writes DIME records. The static encode writes a payload as one or more chunks of at
 * most MAX_RECORD_SIZE bytes, each with a 12-byte header and every variable part padded to a
 * 4-byte boundary; encodedSize predicts the byte count. An instance parses a chunk header on
 * construction and then serves the payload as an input stream, following continuation (CF) chunks
 * until one without CF. _dataLength and _dataRead track the current chunk; _dataLength becomes 0
 * once a chunk's data and padding are consumed and -1 once the record is finished.
 */
package arc.message;

import arc.io.DataIo;
import arc.io.DataStreamIo;
import arc.streams.LongInputStream;
import arc.streams.StreamCopy;
import arc.streams.StreamUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DimeRecord extends LongInputStream {
   
   public static class ExInvalidDIMEFormat extends Exception {
      
      public ExInvalidDIMEFormat(String info) {
         super(info);
      }
   }
   
   public static final int    DIME_VERSION = 1;
   
   /**
    * Largest DATA_LENGTH written into one chunk; longer payloads are split into continuation
    * chunks.
    */
   public static final long   MAX_RECORD_SIZE = 0xfffffffel;
   /**
    * Flag bits in the first header byte, below the 5-bit version.
    */
   public static final int    FLAG_MB = 0x4;
   public static final int    FLAG_ME = 0x2;
   public static final int    FLAG_CF = 0x1;
   public static final int    TYPE_UNCHANGED = 0x0;
   public static final int    TYPE_MEDIA_TYPE = 0x1;
   public static final int    TYPE_URI = 0x2;
   public static final int    TYPE_UNKNOWN = 0x3;
   public static final int    TYPE_NONE = 0x4;
   
   /**
    * Reads the first chunk header immediately, so construction fails on end of stream, an
    * unsupported version or a reserved type code.
    */
   public DimeRecord(DataInputStream in) throws Throwable
   {
      _in = in;
      _id = null;
      getNextChunk();
   }  

   public boolean beginningOfMessage()
   {
      return _begin;
   }

   public boolean endOfMessage()
   {
      return _end;
   }

   public boolean chunked()
   {
      return _chunked;
   }

   public String id()
   {
      return _id;
   }

   public long size()
   {
      return _dataLength;
   }

   public int typeType()
   {
      return _typet;
   }

   public String type()
   {
      return _type;
   }

   /**
    * Example: type "a/b" (3 bytes), no id, size 10 gives one record: 12 header bytes, 3+1 for the
    * type, 10+2 for the data, 28 in all. A size of 0 still counts one empty record.
    */
   public static long encodedSize(String type, String id, long size)
   {
      long nbRecords = size / MAX_RECORD_SIZE;
      if (size % MAX_RECORD_SIZE > 0) {
         nbRecords++;
      }
      if (nbRecords == 0) {
         nbRecords = 1;
      }
      long esize = nbRecords * 12;

      if (id != null) {
         int l = id.getBytes(StandardCharsets.UTF_8).length;
         esize += l + padding(l);
      }
      if (type != null) {
         int l = type.getBytes(StandardCharsets.UTF_8).length;
         esize += l + padding(l);
      }
      esize += size + padding(size);
      return esize;
   }

   public static void encode(DataOutputStream out, boolean first, boolean last, int typet, String type,
      String id, InputStream in, long length) throws Throwable
   {
      // buffer for storing everything except the actual data
      int idLength;
      if (id == null) {
         idLength = 0;
      } else {
         idLength = id.getBytes("UTF-8").length;
      }
      int tlen;
      if (type == null) {
         tlen = 0;
      } else {
         tlen = type.getBytes("UTF-8").length;
      }
      // Room for the 12-byte header plus id and type, each padded by at most 3 bytes (12+6 fits in
      // 20).
      byte[] buffer = new byte[20 + tlen + idLength];

      // number of records needed to hold all of the data
      long nbRecords = length / MAX_RECORD_SIZE;
      if (length % MAX_RECORD_SIZE > 0) {
         nbRecords++;
      }
      if (nbRecords == 0) {
         nbRecords = 1; // we still add one (empty) record
      }

      // first byte:
      // 5 bits Version | 1 bit MB | 1 bit ME | 1 bit CF
      // second byte:
      // 4 bits TYPE_T | 4 bits zero
      // 16 bits OPTIONS_LENGTH
      // 16 bits ID_LENGTH
      // 16 bits TYPE_LENGTH
      // 32 bits DATA_LENGTH
      // (id, type and actual data)

      // 12 bytes of the header + variable length parts + data with padding

      long remaining = length;
      for (long i = 0; i < nbRecords; i++) {
         // write the header
         int bidx = 0;
         // The version occupies the top 5 bits of the first byte.
         byte octet = DimeRecord.DIME_VERSION << 3;
         // MB is set only on the first chunk of this call; clearing first keeps it off later
         // chunks.
         if (first) {
            octet |= DimeRecord.FLAG_MB;
            first = false;
         }
         // Every chunk but the last gets CF; ME goes only on the final chunk, and only when this
         // record ends the message.
         if (i < nbRecords - 1) {
            octet |= DimeRecord.FLAG_CF;
         } else if (last){
            octet |= DimeRecord.FLAG_ME;
         }
         buffer[bidx++] = octet;
         // TYPE_T, id and type appear only in the first chunk; continuation chunks write type code
         // 0 (UNCHANGED) and zero lengths.
         if (i == 0) {
            octet = (byte)(typet << 4);
         } else {
            octet = 0;
         }
         buffer[bidx++] = octet;
         bidx = DataIo.writeUnsignedShort(buffer, bidx, 0); // options length
         if (i == 0) {
            bidx = DataIo.writeUnsignedShort(buffer, bidx, idLength); // id
            // length
         } else {
            bidx = DataIo.writeUnsignedShort(buffer, bidx, 0); // id length
         }
         if (i == 0) {
            bidx = DataIo.writeUnsignedShort(buffer, bidx, tlen);
         } else {
            bidx = DataIo.writeUnsignedShort(buffer, bidx, 0);
         }

         // Each chunk carries at most MAX_RECORD_SIZE bytes of what is still left.
         long size = remaining;
         if (size > MAX_RECORD_SIZE) {
            size = MAX_RECORD_SIZE;
         }
         bidx = DataIo.writeUnsignedInt(buffer, bidx, size);
         if (i == 0) {
            // id
            if (idLength > 0) {
               byte[] bytes = id.getBytes("UTF-8");
               System.arraycopy(bytes, 0, buffer, bidx, bytes.length);
               bidx += idLength;
               bidx += padding(idLength);
            }

            // type
            if (tlen > 0) {
               byte[] bytes = type.getBytes("UTF-8");
               System.arraycopy(bytes, 0, buffer, bidx, bytes.length);
               bidx += tlen;
               bidx += padding(tlen);
            }
         }

         out.write(buffer, 0, bidx);

         // An empty chunk gets no data and no padding.
         if (size > 0) {
            StreamCopy.copy(in, out, size);
            addPadding(out, size);
            remaining -= size;
         }
      }
   }

   /**
    * Fills up to length bytes, crossing chunk boundaries as needed, and returns fewer only when
    * the record ends; returns -1 once the record is finished.
    */
   public int read(byte[] data, int off, int length) throws java.io.IOException {
      if (_dataLength == -1) {
         return -1;
      }
      int remaining = length;
      int amtRead = 0;
      while (remaining > 0) {
         // Zero means the current chunk is used up; without CF the record is over, otherwise the
         // next chunk header is read.
         if (_dataLength == 0l) {
            // read the next chunk (if any - otherwise, end of data)
            if (!chunked()) {
               _dataLength = -1;
               if (amtRead > 0) {
                  return amtRead;
               } else {
                  return -1;
               }
            }
            try {
               getNextChunk();
            } catch (java.io.IOException t) {
               throw t;
            } catch (Throwable t) {
               throw new java.io.IOException(t.getMessage());
            }
         }
         int toRead = remaining;
         // Limits the read to the rest of the chunk. Example: chunk length 10 with 7 read and 8
         // requested gives toRead 3; the other 5 come from the next chunk.
         if (_dataRead + toRead > _dataLength) {
            toRead = (int)(_dataLength - _dataRead);
         }
         int read = toRead;
         // Loops until toRead bytes have arrived; end of stream inside a chunk is an error.
         while (read > 0) {
            int r = _in.read(data, off, read);
            if (r == -1) {
               throw new EOFException("End of data input stream reached while reading DIME record. " +
                  "Attempting to read " + read + " byte(s). Current position is " + 
                  _dataRead + " in a record of length " + _dataLength);
            } else {
               read -= r;
               off += r;
            }
         }

         _dataRead += toRead;
         remaining -= toRead;
         amtRead += toRead;

         // skip padding if at the end of the record
         if (_dataRead == _dataLength) {
            try {
               skipPadding(_dataLength);
               _dataLength = 0l; // once all padding is skipped, looks like end
               // of chunk
            } catch (java.io.IOException t) {
               throw t;
            } catch (Throwable t) {
               throw new java.io.IOException(t.getMessage());
            }
         }
      }
      return amtRead;
   }

   public int read() throws java.io.IOException
   {
      byte[] b = new byte[1];
      int r = read(b, 0, 1);
      if (r == -1) {
         return -1;
      }
      // Converts the signed byte to 0..255 so that -1 stays reserved for end of data.
      int v = (int)b[0];
      if (v < 0) {
         return (256 + v);
      } else {
         return v;
      }
   }
   
   public void close() throws java.io.IOException {
      try {
         discard();
      } catch (java.io.IOException t) {
         throw t;
      } catch (Throwable t) {
         throw new java.io.IOException(t.getMessage());
      }
   }
      
   /**
    * Skips the unread data and padding of the current chunk, then every following chunk, until one
    * without CF; skip errors are swallowed.
    */
   public void discard() throws Throwable {
      while (chunked() || (_dataLength > 0)) {
         if (_dataLength > 0) {
            long rem = _dataLength - _dataRead;
            try {
               StreamUtil.skipFully(_in, rem);
            } catch (Throwable t) {
               // The end of the stream or an error stops the skipping.
            }
            skipPadding(_dataLength);
            _dataLength = 0;
         }
         if (chunked()) {
            getNextChunk();
         }
      }
   }

   /**
    * Returns the current chunk's DATA_LENGTH: 0 between chunks, -1 after the record ends.
    */
   public long remaining()
   {
      return _dataLength;
   }
   
   /**
    * Length is reported as -1 because later chunk sizes are only known when their headers are
    * read.
    */
   public long length()
   {
      return -1;
   }

   // ////////////////////////////////////////////////
   // Internals
   // ////////////////////////////////////////////////

   private void getNextChunk() throws Throwable {
      // End of stream here leaves the record marked empty and unchunked before throwing.
      int octet = _in.read();
      if (octet == -1) {
         // end of stream
         _dataLength = 0;
         _chunked = false;
         throw new EOFException("Unexpected end of stream");
      }
      int version = (octet & 0xf8) >> 3;
      if (version != DIME_VERSION) {
         throw new java.io.IOException("DIME version " + DIME_VERSION + " supported. " +
            "Cannot read DIME version " + version);
      }

      // parse the flags
      _begin = (octet & FLAG_MB) != 0;
      _end = (octet & FLAG_ME) != 0;
      _chunked = (octet & FLAG_CF) != 0;

      // next byte
      octet = _in.read();
      if (octet == -1) {
         throw new java.io.IOException("Unexpected end of stream");
      }
      // TYPE_T is the high nibble of the second byte; values above 4 are reserved and rejected.
      _typet = (octet & 0xf0) >> 4;
      switch (_typet) {
      case TYPE_UNCHANGED:
      case TYPE_MEDIA_TYPE:
         break;
      case TYPE_URI:
      case TYPE_UNKNOWN:
         _type = null;
         break;
      case TYPE_NONE:
         _type = null;
         break;
      default:
         throw new DimeRecord.ExInvalidDIMEFormat("Invalid (reserved) TYPE_T: " + _typet);
      }

      // next bytes
      int optionsLength = DataStreamIo.readUnsignedShort(_in);
      int idLength = DataStreamIo.readUnsignedShort(_in);
      int typeLength = DataStreamIo.readUnsignedShort(_in);
      _dataLength = DataStreamIo.readUnsignedInt(_in);

      // skip the options section - go directly to the ID and/or type
      if (optionsLength > 0) {
         // Options are skipped together with their padding, since they are not used.
         _in.skipBytes(optionsLength + padding(optionsLength));
      }

      // get the id (if any)
      if (idLength > 0) {
         byte[] bytes = new byte[idLength];
         try {
            _in.readFully(bytes);
         } catch (EOFException e) {
            throw new IOException("Could not read id");
         }
         _id = new String(bytes);
         skipPadding(idLength);
      }

      // get the type (if any)
      if (typeLength == 0) {
         // no type given: clear it, unless the type type is UNKNOWN
         if (_typet != TYPE_UNKNOWN) {
            _type = null;
         }
      } else {
         // the length should always be zero if the type is UNKNOWN/NONE
         if (_typet == TYPE_UNKNOWN) {
            throw new DimeRecord.ExInvalidDIMEFormat("TYPE_LENGTH must be zero if the TYPE_T is set to 0x3 (Unknown)");
         } else if (_typet == TYPE_NONE) {
            throw new DimeRecord.ExInvalidDIMEFormat("TYPE_LENGTH must be zero if the TYPE_T is set to 0x4 (None)");
         }

         byte[] bytes = new byte[typeLength];
         try {
            _in.readFully(bytes);
         } catch (EOFException e) {
            throw new IOException("Could not read type");
         }
         _type = new String(bytes);
         skipPadding(typeLength);
      }
      // Resets the per-chunk byte counter for the new chunk.
      _dataRead = 0;
   }

   /**
    * Bytes needed to reach the next multiple of 4: length 5 gives 3, length 8 gives 0.
    */
   private static int padding(long length)
   {
      int rem = (int)(length % 4);
      if (rem > 0) {
         rem = 4 - rem;
      }
      return rem;
   }

   private static void addPadding(DataOutputStream out, long length) throws Throwable
   {
      int rem = padding(length);
      if (rem > 0) {
         for (int i = 0; i < rem; i++) {
            out.writeByte(0);
         }
      }
   }

   /**
    * A zero length has no padding; skip errors are swallowed.
    */
   private void skipPadding(long length) throws Throwable
   {
      if (length == 0l) {
         // nothing to skip
         return;
      }
      int rem = padding(length);
      try {
         StreamUtil.skipFully(_in, rem);
      } catch (Throwable t) {
      }
   }

   private DataInputStream _in;
   private boolean _begin;
   private boolean _end;
   private boolean _chunked;
   private long _dataLength;
   private long _dataRead;
   private String _id;
   private int _typet;
   private String _type;
}
