package arc.network.parallel.channel;

import arc.network.parallel.NetworkConnection;
import arc.network.parallel.buffer.DataBufferPool;
import arc.network.parallel.packet.NetworkPacketProcessor;
import arc.network.parallel.packet.NetworkPacketReceiver;
import arc.network.parallel.packet.NetworkPacketSender;

/**
 * Represents an object that will receive network data on the 
 * given network channel.
 */
public class NetworkChannelReceiver
    implements Runnable {
    /**
     * The monitor being used
     */
    private NetworkChannelMonitor _cm;

    /**
     * The transport being used.
     */
    private NetworkChannel _nc;

    /**
     * The sender to which we send ack packets
     */
    private NetworkPacketSender _s;

    /**
     * The packet receiver to which we give data
     */
    private NetworkPacketReceiver _r;

    /**
     * The processor that is used to decode the data
     */
    private NetworkPacketProcessor _npp;

    /**
     * Terminates the receiver
     */
    private boolean _terminated;

    /**
     * Constructs a receiver that will receive data on the given channel.
     *
     * @param cm The channel monitor
     * @param nc The network channel
     * @param bp The buffer pool for received packets
     * @param s The sender of ack packets
     * @param r The packet receiver
     */
    public NetworkChannelReceiver(
        NetworkChannelMonitor cm, NetworkChannel nc, DataBufferPool bp,
        NetworkPacketSender s, NetworkPacketReceiver r) {
        _cm = cm;
        _s = s;
        _r = r;
        _nc = nc;
        // Each receiver has its own processor, while all of them share one buffer pool.
        _npp = new NetworkPacketProcessor(bp);
    }

    /**
     * Invoked to start this receiver as a thread
     */
    public void run() {
        // Begin reading the stream
        receive();
    }

    /**
     * Opens the channel and hands its streams to the packet
     * processor.
     */
    private void receive() {
        try {
            NetworkConnection nc = _nc.open();
            _npp.process(nc.input(), nc.output(), _s, _r);
        } catch (Throwable t) {
            // Any failure ends the thread. It is reported as an error only if terminate() was not
            // called first.
            if (terminated()) {
                // Termination is fine
                _cm.terminated(this, null);
            } else {
                // Some other error
                t.printStackTrace();
                _cm.terminated(this, t);
            }
        }
    }

    /**
     * Determines if terminated
     *
     * @return True if terminated
     */
    private synchronized boolean terminated() {
        return _terminated;
    }

    /**
     * Run down this object
     */
    public synchronized void terminate() {
        _terminated = true;
        try {
            _nc.close();
        } catch (Throwable t) {
        }
    }
}
