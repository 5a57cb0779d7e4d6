/*
 * An InputStream whose insert accepts a packet and does nothing with it, and whose read always
 * returns 0.
 */
package arc.network.parallel.packet;

import java.io.IOException;
import java.io.InputStream;

public class NetworkPacketInputStream extends InputStream {
    public NetworkPacketInputStream() {
        
    }
    
    public void insert(NetworkPacket p) {
        
    }
    
    public int read() throws IOException {
        return 0;
    }
}
