/*
 * Supplies an object's data packet by packet through next, then close.
 */
package arc.mf.client.transmit;

public interface TransmitDataSource {
    
    public TransmitDataPacket next(int maxSize) throws Throwable;
    
    public void close() throws Throwable;
}
