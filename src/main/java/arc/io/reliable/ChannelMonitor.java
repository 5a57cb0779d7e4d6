package arc.io.reliable;

import java.io.IOException;

/**
 * Notifier
 */
public interface ChannelMonitor {

	/**
	 * A transport has been connected for the channel
	 * @param c channel connected
	 * @param on the transport that was connected
	 * @param nbTransports number of transports connected for the channel
	 */
	void connected(Channel c, Transport on, int nbTransports);

	/**
	 * Bytes written to transport
	 * @param c channel
	 * @param offset offset written to
	 * @param length length written to
	 */
	void sent(Channel c, long offset, int length);

	/**
	 * Bytes acknowledged (transport's perspective)
	 * @param c channel
	 * @param offset offset written to
	 * @param length length written to
	 */
	void acknowledged(Channel c, long offset, int length);

	void received(Channel c, long offset, int length);

	/**
	 * Creating a transport has failed
	 * @param c reference to the channel where the failure occurred
	 * @param initial true if this happened while initially connecting the channel
	 * @param failure IOException details
	 * @param nb the number of connect failures in this channel's lifetime
	 * @return true indicating that this error should be ignored
	 */
	boolean failedToCreate(Channel c, boolean initial, IOException failure, long nb);

	/**
	 * A failure has occurred on a physical transport
	 * @param c reference to the channel where the failure occurred
	 * @param failure IOException details
	 * @param nb the number of transport failures in this channel's lifetime
	 * @return true indicating that this error should be ignored
	 */
	boolean failed(Channel c, IOException failure, long nb);

}
