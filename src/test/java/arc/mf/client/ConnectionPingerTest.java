/*
 * Runs ConnectionPinger against a StandIn server and checks the XML report it returns. Each test
 * starts its own StandIn, logs on, and stops the StandIn in finally, so a failed assertion does
 * not leave it running.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;

class ConnectionPingerTest {

    /** Job 6: one thread gives the call time, four threads split the data and give the total rate. */
    @Test
    void pingWithOneAndFourThreads() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            ServerClient.Connection cxn = si.logon();
            // A 1 MiB ping on one thread reports its size and a call time in seconds.
            XmlDoc.Element one = new ConnectionPinger(1 << 20, -1, 1, false).execute(cxn);
            assertEquals(1 << 20, one.longValue("size/@bytes"));
            assertEquals("seconds", one.value("call-time/@units"));
            XmlDoc.Element four = new ConnectionPinger(1 << 20, -1, 4, false).execute(cxn);
            assertEquals(4, four.elements("ping").size());
            // With four threads, the 1 MiB total is shared across four ping entries rather than
            // sent four times.
            assertEquals(1 << 20, four.longValue("total"));
            assertNotNull(four.value("rate/@units"));
            assertTrue(four.doubleValue("time", -1) >= 0);
            cxn.close();
        } finally {
            si.stop();
        }
    }

    /** The node named by cluster.service.job.create sits under reply/response and is used. */
    @Test
    void clusterPingRunsOnTheNamedNode() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            ServerClient.Connection cxn = si.logon();
            // The final true asks for a cluster ping, and the report names node 1 and keeps the
            // 1000-byte size.
            XmlDoc.Element r = new ConnectionPinger(1000, -1, 1, true).execute(cxn);
            assertEquals("1", r.value("cluster-node"));
            assertEquals(1000, r.longValue("size/@bytes"));
            cxn.close();
        } finally {
            si.stop();
        }
    }

}
