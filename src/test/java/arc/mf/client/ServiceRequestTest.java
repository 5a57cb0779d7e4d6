/*
 * Starts a request that blocks on event.next and aborts it from another thread once its first
 * status report arrives. The status handler collects reports and opens a latch, and the abort
 * handler stores the CanAbort handed over when the call starts. The aborter thread waits on the
 * latch for up to 5 seconds and then aborts, so execute ends in ExAborted.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import arc.utils.AbortableOperationHandler;
import arc.utils.CanAbort;

class ServiceRequestTest {

    /** Job 5: a waiting request is reported as executing and then aborted from its abort handler. */
    @Test
    void longRequestIsReportedAndAborted() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            ServerClient.Connection cxn = si.logon();
            // Subscribing to the quiet channel gives event.next a channel to wait on, and nothing
            // is posted to it here, so the call stays busy.
            cxn.execute("event.subscribe", "<channel>quiet</channel>");
            List<ServiceStatus> states = new CopyOnWriteArrayList<ServiceStatus>();
            CountDownLatch reported = new CountDownLatch(1);
            RequestOptions ops = new RequestOptions();
            ops.setStatusHandler(new ServiceStatusHandler() {
                public void begin() {
                }

                public void status(ServiceStatus ss) {
                    states.add(ss);
                    // Every report is kept, and the first one releases the aborter thread.
                    reported.countDown();
                }

                public void completed() {
                }
            }, 100);
            CanAbort[] call = new CanAbort[1];
            ops.setAbortHandler(new AbortableOperationHandler() {
                public void started(CanAbort c) {
                    // Keeps the handle of the running call for the aborter thread.
                    call[0] = c;
                }

                public void finished(CanAbort c) {
                }
            });
            Thread aborter = new Thread(() -> {
                try {
                    // Without a report within 5 seconds, no abort is sent.
                    if (reported.await(5, TimeUnit.SECONDS)) {
                        call[0].abort();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            });
            aborter.start();
            // Built over the logged-on connection, with the options carrying both handlers.
            ServiceRequest sr = new ServiceRequest(cxn, null, "event.next", "<channel>quiet</channel>", 0, ops);
            assertThrows(ServerClient.ExAborted.class, () -> sr.execute());
            // The first report shows the call as executing event.next.
            assertEquals(ServiceStatus.State.EXECUTING, states.get(0).state());
            assertEquals("event.next", states.get(0).service());
            cxn.close();
        } finally {
            si.stop();
        }
    }

}
