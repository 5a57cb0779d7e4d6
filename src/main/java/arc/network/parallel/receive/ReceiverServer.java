package arc.network.parallel.receive;

/**
 * The server end of the parallel transport: accepts connections and passes the packets received
 * on them to a packet receiver.
 */
public abstract class ReceiverServer {
}
