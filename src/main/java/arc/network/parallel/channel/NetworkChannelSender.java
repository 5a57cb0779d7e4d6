package arc.network.parallel.channel;

import arc.network.parallel.packet.NetworkPacket;
import arc.network.parallel.queue.TransmitQueue;

/**
 * Represents a single transmitter object that will run down the 
 * contents of the queue and write them to its given
 * channel
 */
public class NetworkChannelSender
    implements Runnable {
    /**
     * The associated monitor being used
     */
    private NetworkChannelMonitor _cm;

    /**
     * The queue that maintains the queued packet data
     */
    private TransmitQueue _q;


    /**
     * The channel to send packets on
     */
    private NetworkChannel _nc;

    /**
     * Constructs a transmitter based on the given queue
     * and channel.
     *
     * @param cm The monitor
     * @param q The queue to read from
     * @param nc The network channel to send on
     */
    public NetworkChannelSender(NetworkChannelMonitor cm,
        TransmitQueue q, NetworkChannel nc) {
        _cm = cm;
        _q = q;
        _nc = nc;
    }

    /**
     * Run down the queue
     */
    public void terminate() {
        // Terminates the queue shared with every other sender on the adaptor, not just this one.
        _q.terminate();
    }

    /**
     * Start the transmitter
     */
    public void run() {
        transmit();
    }

    /**
     * Continue to read from the queue and send
     * the packets until the queue is permenantly
     * closed.
     */
    private void transmit() {
        NetworkPacket np = _q.next();
        // A null from next() means the queue has been terminated and the sender exits.
        while (np != null) {
            try {
                _nc.send(np);

                // Read the next data
                np = _q.next();
            } catch (Throwable t) {
                // Notify monitor of failure
                t.printStackTrace();
                _cm.terminated(this, t);
                return;
            }
        }

        // Ok, finished
        _cm.terminated(this, null);
    }
}
