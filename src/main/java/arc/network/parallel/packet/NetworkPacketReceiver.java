/*
 * Callbacks the packet processor drives: open a stream and return its id, accept data pieces, and
 * close a stream by id.
 */
package arc.network.parallel.packet;

import arc.io.NetworkDataBuffer;

import java.io.IOException;

public interface NetworkPacketReceiver {
    public long openStream(NetworkDataBuffer buf) throws IOException;
    public void receive(long streamId,NetworkPacket p) throws IOException;
    public void close(long streamId) throws IOException;
}
