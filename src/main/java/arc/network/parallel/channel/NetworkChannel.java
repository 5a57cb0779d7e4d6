package arc.network.parallel.channel;

import arc.io.DataIo;
import arc.network.parallel.NetworkConnection;
import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.network.parallel.packet.NetworkPacketSender;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Represents a connection to a network address
 */
public abstract class NetworkChannel
    implements NetworkPacketSender {
    /**
     * List of outstanding network packets that have been sent. These
     * will be cleared when the server acks the receipt.
     */
    private ConcurrentLinkedQueue<NetworkPacket> _ps;

    /**
     * Byte buffer that is used for writing data
     */
    private byte[] _data;

    public NetworkChannel() {
        _ps = new ConcurrentLinkedQueue<NetworkPacket>();
        // Scratch space for packet headers. Since it is shared, header writes on one channel must
        // not run concurrently.
        _data = new byte[64];
    }

    /**
     * Returns the number of outstanding packets
     *
     * @return As above
     */
    public int numberOfOutstandingPackets() {
        return _ps.size();
    }

    /**
     * Opens the underlying connection to the network
     */
    protected abstract NetworkConnection open()
        throws IOException;

    /**
     * Invoked when a connection is opened to the
     * network.
     *
     * @param nc The connection
     */
    protected void opened(NetworkConnection nc) {
        // Ensure all previously sent data is re-sent
        retransmit(nc);
    }

    /**
     * Resends all outstanding packets on the given connection.
     *
     * @return False if sending failed
     */
    private boolean retransmit(NetworkConnection nc) {
        // See if anything to retransmit
        if (_ps.size() == 0) {
            // Anything left in _ps was never acked, so it is all sent again on the new connection.
            // If that fails, false is returned and the packets stay queued.
            return true;
        }

        // Ok, retransmit
        try {
            for (NetworkPacket p : _ps) {
                send(nc, p);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sends a single network packet. Will throw
     * an exception if the packet could not be 
     * sent.
     *
     * @param p The packet to transmit
     */
    public void send(NetworkPacket p)
        throws IOException {
        // We'll try a few times before we fail
        int timeToWait = 100;
        // Up to 10 attempts with waits growing from 200 ms to 1000 ms (200, 300, ... 1000), about
        // 5.4 s in total, before the last error is thrown.
        int remainingAttempts = 10;

        while (remainingAttempts > 0) {
            IOException error = null;
            try {
                // The packet is added to the outstanding list before writing, so a reconnect
                // triggered by opened() will resend it. If the write fails it is taken out again,
                // which avoids a duplicate on the retry.
                NetworkConnection ns = open();

                // Add the data to the packet list
                _ps.add(p);

                try {
                    send(ns, p);
                } catch (Throwable t) {
                    // Any Throwable that is not an IOException escapes the outer catch and ends
                    // the retry loop at once.
                    _ps.remove(p);
                    throw t;
                }
                return;
            } catch (IOException t) {
                // Close the connection right away
                close();

                error = t;
            }

            // Wait a bit and retry
            remainingAttempts--;
            if (remainingAttempts == 0) {
                // Done
                throw error;
            }
            timeToWait += 100;

            try {
                Thread.sleep(timeToWait);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Sends the packet on the given connection
     *
     * @param nc The connection to send on
     * @param p The packet
     */
    private void send(NetworkConnection nc, NetworkPacket p)
        throws IOException {
        // Write this data to the stream
        OutputStream os = nc.output();

        // Write it all out; the leading byte marks a data packet
        DataIo.writeByte(_data, 0, (byte) 3);
        // Header is 25 bytes: type byte, 8-byte stream id, 8-byte offset, 4-byte priority, 4-byte
        // size. The payload follows.
        DataIo.writeLong(_data, 1, p.streamId());
        DataIo.writeLong(_data, 9, p.offset());
        DataIo.writeInt(_data, 17, p.priority());
        DataIo.writeInt(_data, 21, p.size());

        os.write(_data, 0, 25);
        os.write(p.data(), 0, p.size());
        os.flush();
    }

    /**
     * Allows data to be received from a channel
     *
     * @param s The sender of any ack packets
     * @param r The receiver of packets
     */
    public void receive(
        NetworkPacketSender s, NetworkPacketReceiver r)
        throws IOException {
    }

    /**
     * Invoked to close the channel and all associated streams that
     * are current open from this process.
     */
    protected void close()
        throws IOException {
    }

    /**
     * Closes the indicated stream identifier. Note that
     * the stream may still have data being received on other
     * channels.
     *
     * @param id The associated stream
     */
    public void close(long id)
        throws IOException {
        // The close record uses the same 25-byte header as a data packet, with no payload.
        NetworkConnection ns = open();
        OutputStream os = ns.output();

        // Transmit the close
        DataIo.writeByte(_data, 0, (byte) 3);
        DataIo.writeLong(_data, 1, id);
        // An offset of -1 and priority Integer.MAX_VALUE mark this record as a close.
        DataIo.writeLong(_data, 9, -1);
        DataIo.writeInt(_data, 17, Integer.MAX_VALUE);
        DataIo.writeInt(_data, 21, 0);
        os.write(_data, 0, 25);
        os.flush();
    }

    /**
     * Invoked when a packet has been sent
     *
     * @param streamId The stream id as above
     * @param offset The offset of the data
     * @param size The size
     */
    public void sent(long streamId, long offset, int size) {
        // Acks are matched on stream and offset, so the first outstanding packet that matches is
        // released and its buffer discarded.
        boolean found = false;
        for (Iterator<NetworkPacket> it = _ps.iterator();
            it.hasNext();) {
            NetworkPacket p = it.next();
            if (p.matchesStreamAndOffset(streamId, offset)) {
                // OK, this one is all done.
                p.discard();
                it.remove();
                found = true;
                break;
            }
        }
        if (!found) {
            System.out.println("Could not find packet " +
                streamId + ", offset=" + offset);
        }
    }
}
