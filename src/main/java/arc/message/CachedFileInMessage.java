/*
 * Copies every packet of another InMessage into its own temporary file, then replays those packets
 * from disk. next walks the list by index, reset rewinds the index and each file stream so the
 * packets can be read again, and discard closes and deletes every file. Packet count, meta, close
 * and monitor settings are ignored; the count always comes from the list size.
 */
package arc.message;

import arc.streams.LongFileInputStream;
import arc.utils.ListUtil;
import arc.utils.ProgressMonitor;

import java.io.File;
import java.util.List;

public class CachedFileInMessage implements InMessage {
   
   public static class FilePacket extends Packet {
         
      /**
       * The stream is opened on f at construction, and the packet then owns f: discard closes the
       * stream and deletes the file.
       */
      public FilePacket(int typeType, String type, File f) throws Throwable {
         super(typeType, type, new LongFileInputStream(f));
         _f = f;
      }
      
      public void reset() throws Throwable {
         stream().seek(0);
      }
      
      /**
       * Safe to call twice because _f is nulled after deletion; a failing close is swallowed so
       * the file is still deleted.
       */
      public void discard() {
         if (_f != null) {
            try {
               stream().close();
            } catch (Throwable t) {
            }
            _f.delete();
            _f = null;
         }
      }
      
      private File _f;
      
   }

   public CachedFileInMessage(List<FilePacket> files) {
      _files = files;
   }

   /**
    * Ignored: nbOfPackets always reports the list size.
    */
   public void setNbOfPackets(int nb) { 
   }

   public int nbOfPackets() {
      return arc.utils.ListUtil.size(_files);
   }
   
   public boolean hasNext() {
      if (_files == null) {
         return false;
      }
      if (_idx >= _files.size()) {
         return false;
      }
      return true;
   }

   public Packet next() throws Throwable {
      if (_files == null) {
         return null;
      }
      if (_idx >= _files.size()) {
         return null;
      }
      // Post-increment: returns the packet at _idx, then advances, so successive calls yield each
      // file packet once until reset.
      return _files.get(_idx++);
   }

   public void reset() throws Throwable {
      _idx = 0;
      if (_files != null) {
         for (FilePacket p : _files) {
            p.reset();
         }
      }
   }

   public void discard() throws Throwable {
      if (_files != null) {
         for (FilePacket f : _files) {
            f.discard();
         }
      }
   }

   public void associateMetaWithPackets(java.util.Collection meta) throws Throwable {
   }

   public Object meta(int i) throws Throwable {
      return null;
   }

   public boolean closeAfterExecute() {
      return false;
   }

   public void setCloseAfterExecute(boolean close) {
   }

   public void setIoMonitor(ProgressMonitor pm) { // ignore
   }

   /**
    * Returns null for a null input. For each source packet a temp file is created and its
    * FilePacket is added to the list before the copy, so a failing copy still leaves that file in
    * the list for the cleanup below.
    */
   public static CachedFileInMessage cache(InMessage in) throws Throwable {
      if (in == null) {
         return null;
      }
      List<FilePacket> inputs = null;
      try {
         while (in.hasNext()) {
            Packet p = in.next();
            File f = File.createTempFile("mail", ".dat");
            inputs = ListUtil.addTo(inputs, new FilePacket(p.typeType(), p.type(), f));
            arc.streams.StreamCopy.copy(p.stream(), f);
         }
         return new CachedFileInMessage(inputs);
      } catch (Throwable t) {
         if (inputs != null) {
            for (FilePacket f : inputs) {
               f.discard();
            }
         }
         throw t;
      }
   }
   
   public long modifyTime() {
      return Long.MIN_VALUE;
   }
   
   public String name() {
      return null;
   }
   
   private List<FilePacket> _files;
   private int _idx;
}
