/*
 * Records a request's sequence number and the connection it was sent on, so the request can be
 * aborted later through system.session.task.abort.
 */
package arc.mf.client;

import arc.utils.CanAbort;
import arc.xml.XmlStringWriter;

public class RequestHandle implements CanAbort {

    private ServerClient.Connection _sc;
    private long _seq;
    private boolean _aborted;

    protected RequestHandle(ServerClient.Connection sc, long seq) {
        _sc = sc;
        _seq = seq;
        _aborted = false;
    }

    public long sequence() {
        return _seq;
    }

    public boolean aborted() {
        return _aborted;
    }

    @Override
    public void abort() throws Throwable {
        if (_aborted) {
            return;
        }
        // The abort service runs on a duplicate of the connection, which the finally block closes
        // whether or not the call succeeds.
        ServerClient.Connection cxn = _sc.duplicate(true);
        try {
            XmlStringWriter w = new XmlStringWriter();
            w.add("id", _seq);
            w.add("if-possible", true);
            // we ignore errors.
            try {
                cxn.execute("system.session.task.abort", w.document());
            } catch (Throwable t) {
                // do nothing
            }
            // Set even when the abort call failed, since its errors are swallowed, so any later
            // abort() returns at once.
            _aborted = true;
        } finally {
            cxn.close();
        }

    }

}
