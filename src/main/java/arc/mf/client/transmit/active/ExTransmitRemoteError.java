/*
 * IOException that carries the error text the remote side sent in a reply.
 */
package arc.mf.client.transmit.active;

import java.io.IOException;

public class ExTransmitRemoteError extends IOException {

    public ExTransmitRemoteError(String msg) {
        super(msg);
    }

}
