package arc.network.parallel.transmit;

import arc.network.parallel.HostAndPort;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.NetworkConnection;
import arc.network.parallel.NetworkConnector;
import arc.network.parallel.channel.NetworkChannel;
import arc.network.parallel.channel.NetworkChannelAdaptor;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.IOException;

/**
 * The client end of the parallel transport to one server: a control channel and the configured
 * number of data channels, each its own connection to the server.
 */
public class Transmitter extends NetworkChannelAdaptor {

	private NetworkConnector _nc;
	private HostAndPort _hap;
	private Channel _control;

	/**
	 * A channel whose connection is made when first used, and made again after it was closed.
	 */
	private class Channel extends NetworkChannel {
		private NetworkConnection _c;

		@Override
		protected synchronized NetworkConnection open() throws IOException {
			if (_c == null) {
				_c = _nc.open(_hap);
				// Called only when a new connection is made, not on reuse.
				opened(_c);
			}
			return (_c);
		}

		@Override
		protected synchronized void close() throws IOException {
			if (_c != null) {
				// Cleared before closing, so a close that throws still leaves the channel to
				// reconnect on the next open.
				NetworkConnection c = _c;
				_c = null;
				c.close();
			}
		}
	}

	public Transmitter(NetworkConnector nc, HostAndPort hap, NetworkConfiguration cfg, NetworkPacketReceiver r)
			throws IOException {
		super(cfg, r);
		_nc = nc;
		_hap = hap;
		_control = new Channel();
		setControlChannel(_control);
		// A count of 0 or less gives no data channels.
		for (int i = 0; i < cfg.numberOfChannels(); i++) {
			addDataChannel(new Channel());
		}
	}

	@Override
	public synchronized void terminate() {
		super.terminate();
		try {
			_control.close();
		} catch (Throwable t) {
		}
	}
}
