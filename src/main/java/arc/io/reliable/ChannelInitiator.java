package arc.io.reliable;

import java.io.IOException;

public interface ChannelInitiator {

	boolean channelsAreSupported();

	/**
	 * Can be the object alone, or can rendezvous the server side
	 * @return the unique id of the channel
	 * @throws Throwable of whatever it takes
	 */
	long allocateChannelId() throws Throwable;

	/**
	 * Create a new transport for the channel
	 * @param channel the channel the transport belongs to
	 * @param tid id of the transport to create - unique within the channel
	 * @param old id of the transport (if any) that is being replaced
	 * @return new transport, may throw an IOException if connect fails - it will be tried again
	 * @throws IOException when I/O goes wrong - recoverable
	 */
	Transport createTransport(Channel channel, int tid, int old) throws IOException;

}
