/*
 * One object to send: its path, attributes, length and a data source from open.
 */
package arc.mf.client.transmit;

public interface TransmitObject {
    
    public String path();
    
    public ObjectAttributes attributes();
    
    public long length();
    
    public TransmitDataSource open() throws Throwable;
    
}
