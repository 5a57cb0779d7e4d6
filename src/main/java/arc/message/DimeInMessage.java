/*
 * Reads packets one after another from a DIME-encoded DataInputStream. Each next parses the next
 * record header into a DimeRecord, maps its type code to packet type 1 (media type) or 2 (URI),
 * and wraps the record as the packet stream, optionally progress-monitored. Every record is read
 * from the same underlying stream, so a packet's data must be consumed or discarded before next is
 * called again, or the next header would be parsed from leftover payload. Meta values set
 * beforehand are attached to packets in order.
 */
package arc.message;

import arc.network.ExIO;
import arc.streams.LongInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.utils.ProgressMonitor;

import java.io.DataInputStream;
import java.io.IOException;

public class DimeInMessage implements InMessage {
   
   public DimeInMessage(DataInputStream in) throws Throwable {
      _in = in;
   }

   /**
    * Before any record is read this is always true; afterwards it turns false once the last record
    * read carried the ME (end of message) flag.
    */
   public boolean hasNext() {
      if (_in == null) {
         return false;
      }
      if (_first) {
         return true;
      }
      if (_dr == null) {
         return false;
      }
      if (_dr.endOfMessage()) {
         return false;
      }
      return true;
   }

   public Packet next() throws Throwable {
      if (!hasNext()) {
         return null;
      }
      try {
         _dr = new DimeRecord(_in);
      } catch (IOException t) {
         // Clearing _first means a failure on the very first record leaves _dr null, so hasNext
         // then returns false.
         _first = false;
         throw new ExIO(t.getMessage());
      }
      // The first record of a message must carry the MB flag.
      if (_first) {
         if (!_dr.beginningOfMessage()) {
            throw new DimeRecord.ExInvalidDIMEFormat("Expected beginning of DIME record.");
         }
         _first = false;
      }
      int typet = _dr.typeType();
      String type = _dr.type();
      // TYPE_NONE is treated as a media type of application/octet-stream; UNCHANGED is only valid
      // on continuation chunks, never at the start of a record.
      switch (typet) {
      case DimeRecord.TYPE_UNCHANGED:
         throw new DimeRecord.ExInvalidDIMEFormat("The first chunk of a record cannot be of type UNCHANGED.");
      case DimeRecord.TYPE_UNKNOWN:
         throw new DimeRecord.ExInvalidDIMEFormat("Payloads of unknown type not supported.");
      case DimeRecord.TYPE_URI:
         typet = 2;
         break;
      case DimeRecord.TYPE_MEDIA_TYPE:
         typet = 1;
         break;
      case DimeRecord.TYPE_NONE:
         typet = 1;
         type = "application/octet-stream";
         break;
         
      }
      LongInputStream is = new Stream(_dr);
      if (_pm != null) {
         is = new ProgressMonitoredInputStream(_pm, is, true);
      }
      Packet pp = new Packet(typet, type, is);
      // Meta values go to packets in arrival order; once all are used _meta is dropped, so later
      // packets get none and meta(i) returns null from then on.
      if (_meta != null && _metaIdx < _meta.size()) {
         pp.setMeta(_meta.get(_metaIdx++));
         if (_metaIdx == _meta.size()) {
            _meta = null;
         }
      }
      // Counts down from the value given to setNbOfPackets; without that call it starts at -1 and
      // goes further negative.
      _nbPackets--;
      return pp;
   }

   /**
    * Skips the rest of the current record first so the stream is positioned at the next header,
    * then reads and discards each remaining packet until the end-of-message record.
    */
   public void discard() throws Throwable {
      if (_dr != null) {
         _dr.discard();
      }
      while (hasNext()) {
         Packet p = next();
         p.discard();
      }
   }

   public void associateMetaWithPackets(java.util.Collection meta) throws Throwable {
      _meta = new java.util.Vector(meta);
      _metaIdx = 0;
   }

   public Object meta(int i) throws Throwable {
      if ((_meta != null) && (i < _meta.size())) {
         return _meta.get(i);
      }
      return null;
   }
   
   public void setNbOfPackets(int nb) {
      _nbPackets = nb;
   }
   
   public int nbOfPackets() {
      return _nbPackets;
   }
   
   public void setCloseAfterExecute(boolean close) {
      _close = close;
   }
   
   public boolean closeAfterExecute() {
      return _close;
   }
   
   public void setIoMonitor(ProgressMonitor pm) {
      _pm = pm;
   }

   /**
    * Adapts a DimeRecord to LongInputStream for use as a packet stream.
    */
   private static class Stream extends LongInputStream {

      public Stream(DimeRecord in) {
         _in = in;
      }

      public long remaining() {
         if (_in == null) {
            return 0;
         } else {
            return _in.remaining();
         }
      }

      /**
       * DimeRecord.length always returns -1, so this reports -1 unless the stream was closed, when
       * it reports 0.
       */
      public long length() {
         if (_in == null) {
            return 0;
         } else {
            return _in.length();
         }
      }

      /**
       * Closing skips any unread data of the record so the underlying stream stays aligned; the
       * record is then detached, so a second close does nothing.
       */
      public void close() throws java.io.IOException {
         try {
            if (_in != null) {
               _in.discard();
               _in = null;
            }
         } catch (Throwable t) {
            throw new java.io.IOException(t.getMessage());
         }
      }

      public int read() throws java.io.IOException {
         return _in.read();
      }

      public int read(byte[] data, int off, int length) throws java.io.IOException {
         try {
            return _in.read(data, off, length);
         } catch (java.io.IOException t) {
            throw new ExIO(t.getMessage());
         }
      }
      private DimeRecord _in;
   }
   
   public long modifyTime() {
      return Long.MIN_VALUE;
   }
   
   public String name() {
      return null;
   }
   
   private boolean _first = true;
   private DataInputStream _in;
   private DimeRecord _dr = null;
   private java.util.Vector _meta = null;
   private int _metaIdx = 0;
   private int _nbPackets = -1;
   private boolean _close = false;
   private ProgressMonitor _pm = null;
}
