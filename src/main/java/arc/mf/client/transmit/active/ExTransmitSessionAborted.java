/*
 * AbortedException whose message names the numeric id of the aborted transmit session.
 */
package arc.mf.client.transmit.active;

import arc.exception.AbortedException;

public class ExTransmitSessionAborted extends AbortedException {

    public ExTransmitSessionAborted(long id) {
        super("Transmit session ("+id+") has been aborted");
    }
}
