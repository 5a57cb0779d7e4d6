package arc.network.parallel;

/**
 * Encapsulates parameters for a parallel network connection
 */
public class NetworkConfiguration {
    /**
     * The default packet buffer size
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * The maximum number of packet buffers
     */
    public static final int DEFAULT_MAX_NB_BUFFERS = 100;

    /**
     * The maximum number of channels to allow
     */
    public static final int DEFAULT_MAX_NB_CHANNELS = 4;

    /**
     * The priority to use if none is specified.
     */
    public static final int DEFAULT_PRIORITY = 50;

    /**
     * The maximum length of transmit queue size to allow
     * by default.
     */
    public static final int DEFAULT_MAX_TX_QUEUE_LENGTH = 1000;

    /**
     * The maximum number of outstanding packets that the client
     * can have before it blocks for acks to be received from
     * the server.
     */
    public static final int DEFAULT_MAX_OUTSTANDING = 1000;

    /**
     * The transmit buffer size that is specified by the producer
     * of packets. In other words this will be the packet size.
     */
    private int _bufferSize = DEFAULT_BUFFER_SIZE;

    /**
     * The maximum number of packet buffers to allocate. Once
     * this number is reached a packet allocation request will
     * block until one is returned.
     */
    private int _maxNbBuffers = DEFAULT_MAX_NB_BUFFERS;

    /**
     * The number of direct network channels to utilize. Each
     * direct network channel is sent data in separate threads.
     */
    private int _maxNbChannels = DEFAULT_MAX_NB_CHANNELS;

    /**
     * The maximum transmission queue length. After this the transmitter
     * will start blocking threads wanting to transmit data.
     */
    private int _maxTxQueueLength = DEFAULT_MAX_TX_QUEUE_LENGTH;

    /**
     * The maximum number of packets that can be outstanding from
     * being transmitted until a responding ack is received.
     */
    private int _maxOutstandingPackets = DEFAULT_MAX_OUTSTANDING;

    /**
     * The default priority to assign to streams that are transmitted
     */
    private int _defaultPriority = DEFAULT_PRIORITY;

    /**
     * Every field starts at its DEFAULT_ constant. No setter checks its argument, so zero or
     * negative values are passed on to the pool and queue unchanged.
     */
    public NetworkConfiguration() {
    }

    /**
     * Determines the buffer size
     *
     * @return As above
     */
    public int bufferSize() {
        // Also the size of every pooled data buffer and the upper limit on a control response
        // length.
        return _bufferSize;
    }

    /**
     * Sets the buffer size
     *
     * @param size As above
     */
    public void setBufferSize(int size) {
        _bufferSize = size;
    }

    /**
     * Determines max number of buffers that are allocated
     *
     * @return As above
     */
    public int maxNbBuffers() {
        // With the defaults a pool can hold 100 buffers of 1 MiB each, which is about 100 MiB of
        // live packet data.
        return _maxNbBuffers;
    }

    /**
     * Sets the max number of buffers that are allocated
     * 
     * @param numBuffers The number
     */
    public void setMaxNbBuffers(int numBuffers) {
        _maxNbBuffers = numBuffers;
    }

    /**
     * Determines number of network channels that are bundled
     *
     * @return As above
     */
    public int numberOfChannels() {
        // The adaptor's numberOfChannels() counts the senders actually running, which can be fewer
        // than this value.
        return _maxNbChannels;
    }

    /**
     * Sets the number of network channels that are handled in parallel
     * 
     * @param numChans The number of channels
     */
    public void setNumberOfChannels(int numChans) {
        _maxNbChannels = numChans;
    }

    /**
     * Determines the maximum transmit queue length
     *
     * @return As above
     */
    public int maxTransmitQueueLength() {
        return _maxTxQueueLength;
    }

    /**
     * Sets the maximum transmit queue length before blocking occurs
     * 
     * @param qLen The length as above
     */
    public void setMaxTransmitQueueLength(int qLen) {
        _maxTxQueueLength = qLen;
    }

    /**
     * Determines the max outstanding packets
     *
     * @return As above
     */
    public int maxOutstandingPackets() {
        // Nothing here enforces this limit.
        return _maxOutstandingPackets;
    }

    /**
     * Sets the max oustanding packets.
     *
     * @param maxOutstanding As above
     */
    public void setMaxOutstandingPackets(int maxOutstanding) {
        _maxOutstandingPackets = maxOutstanding;
    }

    /**
     * Determines the default priority to assign to streams
     *
     * @return As above
     */
    public int defaultPriority() {
        // Used for every send on the adaptor that is not given an explicit priority.
        return _defaultPriority;
    }

    /**
     * Sets the default priority to assign to streams
     *
     * @param priority As above
     */
    public void setDefaultPriority(int priority) {
        _defaultPriority = priority;
    }
}
