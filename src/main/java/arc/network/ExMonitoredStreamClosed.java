/*
 * IOException raised when a monitored socket stream is used after being closed.
 */
package arc.network;

import java.io.IOException;

public class ExMonitoredStreamClosed extends IOException {

    public ExMonitoredStreamClosed(String msg) {
        super(msg);
    }
}
