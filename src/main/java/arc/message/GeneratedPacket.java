/*
 * Packet whose content is produced on demand by a PacketGenerator instead of read from a stream:
 * the superclass gets a null stream, and doCopyTo runs the generator. It also acts as an
 * OutputStreamGenerator, and convertToStream hands a factory a generator view that takes name,
 * length and checksum from the PacketGenerator and type from the packet.
 */
package arc.message;

import arc.streams.StreamCopy;
import arc.streams.generator.OutputStreamGenerator;

public class GeneratedPacket extends Packet implements OutputStreamGenerator {
   
   public GeneratedPacket(int typeType, String type, PacketGenerator generator) throws Throwable{
      // Defaults length to -1 and cmode to 1.
      this(typeType, type, generator, -1, 1);
   }
   
   public GeneratedPacket(int typeType, String type, long length, PacketGenerator generator) throws Throwable {
      this(typeType, type, generator, length, 1);  
   }

   public GeneratedPacket(int typeType, String type, PacketGenerator generator, long length, int cmode)
      throws Throwable
   {
      super(typeType, type, null, length, cmode);
      _gen = generator;
   }
   
   /**
    * Writes the content by running the generator straight into os.
    */
   public void doCopyTo(java.io.OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
      _gen.generate(os, ac); 
   }
   
   /**
    * Goes through the inherited copyTo instead of calling the generator directly.
    */
   public void generate(java.io.OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
      copyTo(os, ac);
   }
   
   public void close() throws Throwable {
      discard();
   }
   
   public ConversionToStream convertToStream(ConversionToStreamFactory o) throws Throwable {
      return o.create(new OutputStreamGenerator() {
         public String type() {
            return GeneratedPacket.this.type();  
         }
         public String typeExt() {
            return GeneratedPacket.this.typeExt();  
         }
         public String name() {
            return _gen.name();  
         }
         public long length() {
            return _gen.length();  
         }
         public java.lang.Long checkSum() {
            return _gen.checkSum();  
         }
         public void generate(java.io.OutputStream os, StreamCopy.AbortCheck ac) throws Throwable {
            GeneratedPacket.this.generate(os, ac);  
         }
         // Closing this view does nothing; the packet itself is released through its own close,
         // which discards it.
         public void close() throws Throwable {}
      });  
   }

   public Long checkSum() {
      return _gen.checkSum();
   }
   
   private PacketGenerator _gen;
 
}
