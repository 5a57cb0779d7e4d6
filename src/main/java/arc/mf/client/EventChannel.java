/*
 * Joins a named server event channel. connect logs a fresh connection in and subscribes it as the
 * primary member with notify on. When a Processor is given, connect also starts a Receiver thread
 * on a duplicate connection; that thread subscribes as a secondary member and hands each
 * event.next result to the Processor. publish and currentSubscribers send their requests over the
 * primary connection, so connect must come first. Those two methods, subscribe and unsubscribe
 * share one XmlStringWriter that each clears before building its arguments. disconnect
 * unsubscribes, closes the primary connection and stops the receiver, and connect calls it first
 * so a reconnect replaces any earlier session.
 */
package arc.mf.client;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class EventChannel {

	/**
	 * Identifies a channel member by its session id; domain and user are carried along but play no
	 * part in equality.
	 */
	public static class Subscriber {
	
		private long _session;
		private String _domain;
		private String _user;
		
		private Subscriber(long session, String domain, String user) {
			
			_session = session;
			_domain = domain;
			_user = user;
		}
		
		public long sid() {
			
			return _session;
		}
		
		public String domain() { 
			
			return _domain;
		}
		
		public String user() {
			
			return _user;
		}
		
		/**
		 * Hashes on the session id cast to int, which stays consistent with equals: two
		 * Subscribers with sid 7 but different users are equal and hash alike.
		 */
		public int hashCode() {
			
			return (int) sid();
		}
		
		public boolean equals(Object o) {
		
			if (o instanceof Subscriber) {
				
				Subscriber s = (Subscriber) o;
				if (s.sid() == sid()) {
					
					return true;
				}
			}
			
			return false;
		}
	}
	
	public static interface Processor {
		
		public void receive(
				Subscriber source,
				String type,
				String payload
				) throws Throwable;
	}
	
	public static final String EVENT_SUBSCRIBE = "event:subscribe";
	public static final String EVENT_UNSUBSCRIBE = "event:unsubscribe";
	
	private static final String EVENT_CHANNEL_PRIMARY = "ec:primary";
	private static final String EVENT_CHANNEL_SECONDARY = "ec:secondary";
		
	private ServerClient _client;
	private String _channel;
	private ServerClient.Connection _cxn;
	private XmlStringWriter _w;
	
	private Receiver _receiver;

	public EventChannel(ServerClient client, String channel) {
		
		_client = client;
		_channel = channel;
		_cxn = null;
		_w = new XmlStringWriter();
		_receiver = null;
	}

	/**
	 * Returns null when the describe reply has no subscriber elements, otherwise one Subscriber
	 * per primary subscription. Requires a prior connect.
	 */
	public synchronized Collection<Subscriber> currentSubscribers() throws Throwable {
		
		_w.clear();
		_w.add("channel", _channel);
		XmlDoc.Element r = _cxn.execute(
					"event.channel.describe", 
					_w.document(), 
					null,
					null);
		Collection<XmlDoc.Element> se = r.elements("channel/subscriber");
		if (se == null) {
			
			return null;
		}
		
		Collection<Subscriber> cs = new Vector<Subscriber>(se.size());
		Iterator<XmlDoc.Element> it = se.iterator();
		while (it.hasNext()) {
			
			XmlDoc.Element e = it.next();
			String type = e.value("type");
			// Entries typed ec:secondary are the receiver connections that connected channels
			// open, so they are skipped to avoid listing a client twice.
			if (type != null && type.equals(EVENT_CHANNEL_SECONDARY)) {
				
				continue;
			}
			
			long session = e.longValue("session");
			String domain = e.value("domain");
			String user = e.value("user");
			
			cs.add(new Subscriber(session, domain, user));
		}
		
		return cs;
	}
	
	public Subscriber connect(String domain, String user, String password, Processor p) throws Throwable {
		
		// Drops any earlier connection and receiver so that only one session per instance is live.
		disconnect();
		
		_cxn = _client.open();
		_cxn.connect(domain, user, password);
		subscribe();
		if (p == null) {
			
			_receiver = null;
		}
		else {
			
			// The receiver works on its own duplicate connection, so its event.next loop does not
			// share the primary connection used by publish and currentSubscribers.
			_receiver = new Receiver(
					this,
					_cxn.duplicate(false),
					_channel,
					p);
			Thread t = new Thread(_receiver);
			t.start();
		}
		// Returns the identity of the primary connection; its sid is what Subscriber.equals
		// compares.
		return new Subscriber(_cxn.sid(), domain, user);
	}
	
	/**
	 * The shared writer _w is guarded by the instance lock, as in currentSubscribers.
	 */
	public synchronized void publish(String type, String payload) throws Throwable {
		
		// publish needs a live primary connection, set by connect and cleared by disconnect.
		if (_cxn == null) {
			
			throw new Exception("Cannot publish - event channel not connected for publication");
		}
		
		_w.clear();
		_w.add("type", type);
		_w.add("channel", _channel);
		_w.add("payload", payload);
		_cxn.execute(
				"event.publish",
				_w.document(),
				null,
				null);
	}
	
	/**
	 * The nested finally blocks make the receiver stop even when unsubscribe or close throws, and
	 * the connection is cleared even when unsubscribe fails.
	 */
	public void disconnect() throws Throwable {
		
		try {
			if (_cxn != null) {
				
				try {
					unsubscribe();
				} finally {
					_cxn.close();
					_cxn = null;
				}
			}
		} finally {
			if (_receiver != null) {
				
				_receiver.stop();
				_receiver = null;
			}
		}
	}

	private void subscribe() throws Throwable {
		
		_w.clear();
		_w.add("channel", _channel);
		// The primary subscription asks for notify true, while the receiver's secondary
		// subscription asks for false.
		_w.add("type", EVENT_CHANNEL_PRIMARY);
		_w.add("notify", "true");
		_cxn.execute(
				"event.subscribe",
				_w.document(),
				null,
				null);
	}
	
	private void unsubscribe() throws Throwable {
		
		_w.clear();
		_w.add("channel", _channel);
		_cxn.execute(
				"event.unsubscribe",
				_w.document(),
				null,
				null);
	}

	private static class Receiver implements Runnable {
		
		private EventChannel _ec;
		private ServerClient.Connection _cxn;
		private String _channel;
		private Processor _processor;
		private boolean _running;
		
		public Receiver(
				EventChannel ec,
				ServerClient.Connection cxn,
				String channel,
				Processor p
				) {
			
			_ec = ec;
			_cxn = cxn;
			_channel = channel;
			_processor = p;
			_running = true;
		}
		
		/**
		 * Only the first call closes the connection; a close failure is ignored because the
		 * receiver is being shut down in any case.
		 */
		public synchronized void stop() {
			
			if (_running) {
				
				_running = false;
				try {
					
					if (_cxn != null) {
					
						_cxn.close();
					}
				} catch (Throwable ex) {
					
				}
				_cxn = null;				
			}
		}

		public void run() {

			boolean running;
			// Reads the flag under the same lock that stop writes it under, so the change made by
			// stop is seen.
			synchronized (this) {
				
				running = _running;
			}
			
			XmlStringWriter w = XmlWriter.Pool.get();
			try {

				w.add("channel", _channel);
				w.add("type", EVENT_CHANNEL_SECONDARY);
				w.add("notify", "false");
				_cxn.execute(
						"event.subscribe",
						w.document(),
						null,
						null);
				
				w.clear();
				w.add("channel", _channel);
				
				// The local copy is refreshed after each pass. An InterruptedException is
				// swallowed and only leads to that re-check, while any other throwable from
				// event.next leaves the loop for the outer catch.
				while (running) {
				
					try {
						
						XmlDoc.Element r = _cxn.execute(
								"event.next",
								w.document(),
								null,
								null).element("event");
						// An event.next reply without an event element is skipped.
						if (r != null) {
						
							String type = r.value("type");
							long sid = r.longValue("from/session");
							String domain = r.value("from/domain");
							String user = r.value("from/user");
							String message = r.value("payload");
						
							// A processor failure is reported and the following events are still
							// delivered.
							try {
								_processor.receive(
									new Subscriber(sid, domain, user), 
									type, message);
							} catch (Throwable t) {
								
								t.printStackTrace();
							}
						}
						
					} catch (InterruptedException ie) {
					
					}
					
					if (running) {
					
						synchronized (this) {
							
							running = _running;
						}
					}
				}

				try {
					
					// Closes the connection here only if stop has not already closed and cleared
					// it.
					synchronized (this) {
						if (_cxn != null) {
					
							_cxn.close();
							_cxn = null;
						}
					}
					
				} catch (Throwable t) {
					
				}
			} catch (Throwable t) {

				t.printStackTrace();
			} finally {
				
				// The pooled writer is returned on every exit path.
				XmlWriter.Pool.put(w);
			}
		}
	}
	
	private Collection<Subscriber> _subscribers = null;
}
