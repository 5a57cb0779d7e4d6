/*
 * Callbacks that Transmit invokes for each session before sending starts and after it ends.
 */
package arc.mf.client.transmit;

import arc.mf.client.transmit.active.TransmitSession;

public interface TransmitSessionListener {

	public void begin(TransmitSession ss) throws Throwable;

	public void end(TransmitSession ss) throws Throwable;
}
