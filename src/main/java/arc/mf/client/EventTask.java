/*
 * Runs an event channel consumer as a pooled Task. create with a Processor duplicates the
 * connection, subscribes it in the constructor and queues the task on the ThreadPool; doExecute
 * then passes each event.next element to the Processor until stop or an error. create without a
 * Processor wraps the caller's connection and never subscribes or runs. That form serves only
 * publish, which always sends through the connection passed to it.
 */
package arc.mf.client;

import arc.utils.Task;
import arc.utils.ThreadPool;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

public class EventTask extends Task {

	public static interface Processor {
		
		public void receive(XmlDoc.Element event) throws Throwable;
	}
	
	private boolean _running;
	private String _channel;
	private ServerClient.Connection _sc;
	private Processor _processor;
	private XmlStringWriter _xmlw;

	public static EventTask create(
			ServerClient.Connection connection, 
			String channel,
			Processor processor) throws Throwable {
		
		// Duplicating lets the caller keep using its own connection, while the task owns the copy
		// and later closes it.
		EventTask et = new EventTask(
				connection.duplicate(true),
				channel,
				processor);
		ThreadPool.execute(et);
		return et;
	}
	
	public static EventTask create(
			ServerClient.Connection connection, 
			String channel) throws Throwable {
		
		EventTask et = new EventTask(
				connection,
				channel,
				null);
		return et;
	}
	
	public void publish(
			ServerClient.Connection connection,
			String type,
			String payload) throws Throwable {
		
		_xmlw.clear();
		_xmlw.add("type", type);
		_xmlw.add("channel", _channel);
		_xmlw.add("payload", payload);
		connection.execute("event.publish",
				_xmlw.document(),
				null,
				null);
	}
	
	public String channel() {
		
		return _channel;
	}
	
	public void stop() {
	
		synchronized (this) {
			
			if (_running) {
				
				_running = false;
				try {
					
					if (_sc != null) {
					
						_sc.close();
					}
				} catch (Throwable ex) {
					
				}
				_sc = null;				
			}
		}
	}
	
	private EventTask(
			ServerClient.Connection connection, 
			String channel,
			Processor p
			) throws Throwable {
		
		super("EventTask");
		
		_channel = channel;
		_sc = connection;
		_processor = p;
		_xmlw = new XmlStringWriter();
		
		if (_processor != null) {
			
			_xmlw.add("channel", channel);
			_sc.execute(
					"event.subscribe",
					_xmlw.document(),
					null,
					null);
			_running = true;
		} else {
			
			// With no processor the loop in doExecute never runs.
			_running = false;
		}
	}
	
	public void doExecute() throws Throwable {
		
		boolean running;
		synchronized (this) {
			
			running = _running;
		}
		
		XmlStringWriter w = XmlWriter.Pool.get();
		try {
		
			w.add("channel", _channel);
			while (running) {
				
				try {
					
					XmlDoc.Element r = _sc.execute(
							"event.next", 
							w.document(), 
							null,
							null).element("event");
					// Any failure here, including one thrown by the processor, ends the loop; only
					// InterruptedException lets it continue.
					_processor.receive(r);
					
				} catch (InterruptedException ie) {
					
				} catch (Throwable t) {
					
					running = false;
				}
				if (running) {
					
					synchronized (this) {
						
						running = _running;
					}
				}
			}

			// The task closes its connection when the loop ends, unless stop has already closed
			// it.
			try {
				
				synchronized (this) {
					if (_sc != null) {
				
						_sc.close();
						_sc = null;
					}
				}
				
			} catch (Throwable t) {
				
			}
		} finally {
			
			XmlWriter.Pool.put(w);
		}		
	}
}
