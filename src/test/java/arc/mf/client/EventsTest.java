/*
 * Checks event delivery between connections to a StandIn server over TCP. EventChannel connects
 * with a domain, user, password and an optional processor of (from, type, payload); EventTask
 * subscribes a ServerClient connection to a named channel and hands each event to a callback as an
 * XmlDoc element. Each test stops the StandIn in a finally block, so a failed assertion still
 * shuts it down.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import arc.xml.XmlDoc;

class EventsTest {

    /** Job 7: an event published on one connection is received on another. */
    @Test
    void publishAndReceive() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            BlockingQueue<String> got = new ArrayBlockingQueue<String>(4);
            EventChannel receiver = new EventChannel(si.tcp(), "news");
            receiver.connect("system", "manager", "pw1",
                    (from, type, payload) -> got.add(from.user() + "/" + type + "/" + payload));
            EventChannel sender = new EventChannel(si.tcp(), "news");
            sender.connect("system", "other", "pw2", null);
            // The sender counts as a subscriber even though it has no processor.
            assertEquals(2, sender.currentSubscribers().size());
            sender.publish("note", "hello");
            // poll waits up to 5 s; a timeout gives null and fails the comparison.
            assertEquals("other/note/hello", got.poll(5, TimeUnit.SECONDS));
            receiver.disconnect();
            sender.disconnect();

            BlockingQueue<XmlDoc.Element> events = new ArrayBlockingQueue<XmlDoc.Element>(4);
            ServerClient.Connection cxn = si.logon();
            EventTask task = EventTask.create(cxn, "tasks", e -> {
                // A null element may be passed to the callback and is ignored.
                if (e != null) {
                    events.add(e);
                }
            });
            ServerClient.Connection other = si.tcp().open();
            other.connect("system", "other", "pw2");
            EventTask.create(other, "tasks").publish(other, "done", "42");
            XmlDoc.Element e = events.poll(5, TimeUnit.SECONDS);
            // The payload and the sender's user are read from the received event element.
            assertEquals("42", e.value("payload"));
            assertEquals("other", e.value("from/user"));
            task.stop();
            other.close();
            cxn.close();
        } finally {
            si.stop();
        }
    }

    /** A processor that fails on one event still gets the events after it. */
    @Test
    void receivingGoesOnAfterTheProcessorFails() throws Throwable {
        StandIn si = new StandIn(false);
        try {
            BlockingQueue<String> got = new ArrayBlockingQueue<String>(64);
            AtomicBoolean failed = new AtomicBoolean();
            EventChannel receiver = new EventChannel(si.tcp(), "news");
            receiver.connect("system", "manager", "pw1", (from, type, payload) -> {
                // getAndSet makes only the first call throw; every later call records its payload.
                if (!failed.getAndSet(true)) {
                    throw new Exception("First event fails");
                }
                got.add(payload);
            });
            EventChannel sender = new EventChannel(si.tcp(), "news");
            sender.connect("system", "other", "pw2", null);
            String r = null;
            // Publishing repeats up to 50 times, 100 ms apart, until an event arrives after the
            // failed one, which bounds the wait to about 5 s.
            for (int i = 0; r == null && i < 50; i++) {
                sender.publish("note", "n" + i);
                r = got.poll(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(failed.get());
            // A non-null payload shows that receiving continued after the processor threw.
            assertNotNull(r);
            receiver.disconnect();
            sender.disconnect();
        } finally {
            si.stop();
        }
    }

}
