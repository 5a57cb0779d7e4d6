/*
 * Read-only statistics for one destination. They cover its name and host, requested versus actual
 * send buffer size, whether checksums are on, the request queue size and per-channel statistics.
 */
package arc.mf.client.transmit;

import arc.utils.ListUtil;

import java.util.List;

public class TransmitDestinationStatistics {
	
	private String _name;
	private String _host;
	private int _sendBufferSizeRequested;
	private int _sendBufferSize;
	private boolean _checkSum;
	private int _requestQueueSize;
	private List<TransmitChannelStatistics> _css;
	
	public TransmitDestinationStatistics(String name, String host,
			int sendBufferSizeRequested, int sendBufferSize,
			boolean checkSum, int queueSize,
			List<TransmitChannelStatistics> css) {
		_name = name;
		_host = host;
		_sendBufferSizeRequested = sendBufferSizeRequested;
		_sendBufferSize = sendBufferSize;
		_checkSum = checkSum;
		_requestQueueSize = queueSize;
		_css = css;
	}
	
	public String name() {
		return _name;
	}
	
	public String host() {
		return _host;
	}
	
	public int sendBufferSizeRequested() {
		return _sendBufferSizeRequested;
	}
	
	public int sendBufferSize() {
		return _sendBufferSize;
	}
	
	public boolean checkSum() {
		return _checkSum;
	}
	
	/**
	 * Backed by the queueSize constructor argument.
	 */
	public int pendingQueueSize() {
		return _requestQueueSize;
	}
	
	/**
	 * The channel count is the size of the list passed to the constructor.
	 */
	public int numberOfChannels() {
		return ListUtil.size(_css);
	}
	
	public List<TransmitChannelStatistics> channels() {
		// Returns the same list given to the constructor, not a copy.
		return _css;
	}
}
