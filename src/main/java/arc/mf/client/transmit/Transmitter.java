/*
 * Receiving side of a source's transmit call: the source reports each collection, symlink and
 * object through these methods.
 */
package arc.mf.client.transmit;

public interface Transmitter {
    
    public void transmitCollection(String path, ObjectAttributes attributes) throws Throwable;    
    
    public void transmitSymlink(String path, String target, ObjectAttributes attributes) throws Throwable;
    
    public void transmitObject(TransmitObject object) throws Throwable;

}
