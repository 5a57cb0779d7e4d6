/*
 * Hands packets off for transmission and is told, through sent, which stream range the peer acked.
 */
package arc.network.parallel.packet;

import java.io.IOException;

public interface NetworkPacketSender {
    public void send(NetworkPacket p) throws IOException;
    public void sent(long streamId,long offset,int size);
}
