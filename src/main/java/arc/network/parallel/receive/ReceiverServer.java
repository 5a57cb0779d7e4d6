package arc.network.parallel.receive;

/**
 * The server end of the parallel transport: accepts connections and passes the packets received
 * on them to a packet receiver.
 */
public abstract class ReceiverServer {

	/**
	 * The port the server is listening on.
	 */
	public abstract int port();

	/**
	 * Stops accepting connections and closes those open.
	 */
	public abstract void terminate();
}
