package arc.mf.client.transmit.active;

import arc.mf.client.ServerClient;

/**
 * One destination server: how to reach it and how many parallel connections to open.
 */
public interface ServerEndPoint {
    public String address();

    public int sendBufferSize();

    public ServerClient.Connection connect() throws Throwable;

    public long ping() throws Throwable;

    /**
     * DestinationTransmitter starts one worker thread per connection returned here.
     */
    public int maxNumberOfConnections();
}
