/*
 * A source to send: it reports its statistics and pushes its items to a Transmitter.
 */
package arc.mf.client.transmit;

public interface TransmitSource {
    
    public TransmitSourceStatistics statistics() throws Throwable;
    
    public void transmit(Transmitter t) throws Throwable;
}
