/*
 * Runs services across a cluster by first asking the controller connection where each service
 * should go. serverFor calls cluster.service.job.create through service.execute. The reply either
 * names a node, with its address, token and ticket, or gives only an optional ticket for the
 * controller. The resulting ServerAndIdentity then runs the call on the controller connection or
 * on a connection opened to the node for that one call. When a ticket is set, the call is wrapped
 * in service.execute with a cluster-ticket.
 */
package arc.mf.client;

import arc.streams.NullInputStream;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

public class RemoteServerCluster {
	
	private static final String SERVICE_JOB_CREATE = "cluster.service.job.create";
	private static final String SERVICE_PING = "server.ping";

	/**
	 * Holds one routing decision: uuid 0 marks the controller, which uses the caller's connection,
	 * while a node has a RemoteServer and an optional token.
	 */
	private static class ServerAndIdentity {
	
		private ServerClient.Connection _cxn;
		private long _ticket;
		
		private RemoteServer _rs;
		private String _token;
		private long _uuid;

		public ServerAndIdentity(ServerClient.Connection cxn, long ticket) {
			
			_cxn = cxn;
			_ticket = ticket;
			_uuid = 0;
		}
		
		public ServerAndIdentity(RemoteServer rs, long uuid, String token, long ticket) {
			
			_rs = rs;
			_uuid = uuid;
			_token = token;
			_ticket = ticket;
		}
		
		public boolean isControllerNode() {
			
			if (_uuid == 0) {
				
				return true;
			}
			return false;
		}
		
		public long uuid() {
			
			return _uuid;
		}
		
		public XmlDoc.Element execute(
				String service, 
				String args, 
				ServerClient.Input input, 
				ServerClient.Output output) throws Throwable {
			
			if (isControllerNode()) {
				
				return executeAtController(
						service, args, input, output);
			} else {
				
				return executeAtClusterNode(
						service, args, input, output);
			}
		}
		
		private XmlDoc.Element executeAtController(
				String service,
				String args,
				ServerClient.Input input,
				ServerClient.Output output) throws Throwable {
			
			return execute(
					_cxn,
					service, args, input, output);
		}
		
		private XmlDoc.Element executeAtClusterNode(
				String service,
				String args,
				ServerClient.Input input,
				ServerClient.Output output) throws Throwable {
			
			// Node connections are opened per call and closed with close(false); the controller
			// connection is left open for its owner.
			ServerClient.Connection cxn = connectionToNode();
			try {

				return execute(
						cxn,
						service, args, input, output);
				
			} finally {
				
				cxn.close(false);
			}			
		}
		
		private XmlDoc.Element execute(
				ServerClient.Connection cxn,
				String service, 
				String args, 
				ServerClient.Input input, 
				ServerClient.Output output) throws Throwable {
			
			// A zero ticket runs the service directly. With ticket 9, the request becomes
			// service.execute with cluster-ticket 9 and a service element, named after the target,
			// that holds args as its value; the nested reply/response is returned.
			if (_ticket == 0) {
				
				return cxn.execute(service, args, input, output);
			} else {
				
				XmlStringWriter w = new XmlStringWriter();
				w.add("cluster-ticket", _ticket);
				w.push("service", new String[] {
					"name", service	
				});
				if (args != null) {
				
					w.setValue(args);
				}
				w.pop();

				XmlDoc.Element re = cxn.execute("service.execute", w.document(), input, output);
				
				return re.element("reply/response");
			}
		}
		
		private ServerClient.Connection connectionToNode() throws Throwable {
			
			ServerClient.Connection cxn = _rs.open();
			// Without a token the node connection is left with no security context set.
			if (_token != null) {
				
				cxn.setSecurityContext(new SecureToken(_token));
			}
			return cxn;
		}
		
		public XmlDoc.Element ping(long size) throws Throwable {

			ServerClient.Input in = null;
			// A positive size sends that many bytes from a NullInputStream as the data input; zero
			// or less sends none.
			if (size > 0) {
		
				in = new ServerClient.Input("data", new NullInputStream(size), null);
			}
			
			XmlDoc.Element re =  execute(SERVICE_PING, null, in, null);

			// Tags the reply with where it ran, for example cluster-node="42" for a node with uuid
			// 42.
			if (isControllerNode()) {
				
				re.add(new XmlDoc.Attribute("controller", "true"));
			} else {

				re.add(new XmlDoc.Attribute("cluster-node", String.valueOf(_uuid)));				
			}
			return re;
		}
	}
	
	private final ServerClient.Connection _cc;
	
	public RemoteServerCluster(ServerClient.Connection controller) {
		
		_cc = controller;
	}
	
	public XmlDoc.Element ping(long size) throws Throwable {
		
		ServerAndIdentity si = serverFor(SERVICE_PING);
		return si.ping(size);
	}
	
	public XmlDoc.Element execute(String service) throws Throwable {
		
		return execute(service, null, null, null);
	}

	public XmlDoc.Element execute(
			String service, 
			String args)
			throws Throwable {
		
		return execute(service, args, null, null);
	}

	public XmlDoc.Element execute(
			String service, 
			String args,
			ServerClient.Input input,
			ServerClient.Output output
			) throws Throwable {
		
		ServerAndIdentity si = serverFor(service);
		return si.execute(service, args, input, output);
	}

	private ServerAndIdentity serverFor(String service) throws Throwable {
		
		XmlStringWriter w = new XmlStringWriter();
		// The job-create call carries if-not-exists set to ignore, and the routed service is named
		// in the nested service element.
		w.push("service", new String[] {
				"name", SERVICE_JOB_CREATE,
				"if-not-exists", "ignore"
		});
		w.add("service", service);
		w.pop();
		
		XmlDoc.Element re = _cc.execute("service.execute", w.document(), null, null);
		XmlDoc.Element ne = re.element("reply/response/node");
		if (ne == null) {
			
			// Without a node element the call stays on the controller; a missing ticket reads as
			// 0, which means a direct call.
			long ticket = re.longValue("reply/response/ticket", 0);
			return new ServerAndIdentity(_cc, ticket);
		} else {
			
			long uuid = ne.longValue("@uuid");
			
			String host = ne.value("host");
			int port = ne.intValue("port");
			
			boolean http = ne.booleanValue("http");
			boolean encrypt = ne.booleanValue("encrypt");

			RemoteServer rs = ClusterNodes.server(host, port, http, encrypt);
			
			String token = ne.value("token");
			
			long ticket = ne.longValue("ticket");
			
			return new ServerAndIdentity(rs, uuid, token, ticket);
		}
	}
}
