/*
 * Callback told by Packet.copyTo() whether a copy succeeded or failed.
 */
package arc.message;

public interface PacketCopyListener {

    void copied(Packet packet);
    
    void failed(Packet packet, Throwable t);

}
