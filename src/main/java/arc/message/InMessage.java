/*
 * Sequential source of packets: hasNext and next iterate, meta values attach to packets by
 * position, and discard releases whatever remains; implementations may ignore the count, close and
 * monitor settings.
 */
package arc.message;

import arc.utils.ProgressMonitor;

public interface InMessage {

   public void setNbOfPackets(int nb);
   
   public int nbOfPackets();
   
   public boolean hasNext();

   public Packet next() throws Throwable;

   public void discard() throws Throwable;

   public void associateMetaWithPackets(java.util.Collection meta) throws Throwable;

   public Object meta(int i) throws Throwable;
   
   public boolean closeAfterExecute();
   
   public void setCloseAfterExecute(boolean close);
   
   public void setIoMonitor(ProgressMonitor pm);

   public long modifyTime();
   
   public String name();
}
