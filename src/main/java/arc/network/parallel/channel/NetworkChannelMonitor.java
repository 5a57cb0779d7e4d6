package arc.network.parallel.channel;

/**
 * Handles notification of occurences that concern all network channels
 */
public interface NetworkChannelMonitor {
    /**
     * Invoked when a transmitter has finished
     *
     * @param ts The transmitter that has terminated
     * @param error The error occurred
     */
    public void terminated(NetworkChannelSender ts, Throwable error);


    /**
     * Invoked when a receiver has finished
     *
     * @param tr The receiver that has terminated
     * @param error The error occurred if any
     */
    public void terminated(NetworkChannelReceiver tr, Throwable error);
}
