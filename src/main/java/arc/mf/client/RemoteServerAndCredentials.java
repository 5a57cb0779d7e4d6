/*
 * Runs services on a remote server under stored credentials. Each execute call builds a
 * RemoteServer from the connection details, opens a new connection, lets the authentication
 * authorize it, runs the request and closes the connection in a finally block. No connection
 * outlives a call, so each request pays for a fresh connect and authorize.
 */
package arc.mf.client;

import arc.mf.client.auth.RemoteServerAuthentication;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.util.List;

public class RemoteServerAndCredentials implements ServiceExecutor {

	private ConnectionDetails _cd;
	private RemoteServerAuthentication _auth;

	public RemoteServerAndCredentials(
			ConnectionDetails cd,
			RemoteServerAuthentication auth) {
		
		_cd = cd;
		_auth = auth;
	}
	
	public String hostName() {
		
		return _cd.hostName();
	}
	
	public ConnectionDetails connection() {
		
		return _cd;
	}
	
	public RemoteServerAuthentication authentication() {
		
		return _auth;
	}
	
	public XmlDoc.Element execute(String serviceName,
			XmlDoc.Element args) throws Throwable {
		
		RemoteServer rs = new RemoteServer(_cd);
		ServerClient.Connection cxn = rs.open();
		try {
			
			_auth.authorize(cxn);
			// Copies the given element into a new document rooted at args, which is then sent as
			// the argument string.
			XmlStringWriter sw = new XmlStringWriter("args");
			sw.add(args, false);
			return cxn.execute(serviceName, sw.document());
			
		} finally {
			
			cxn.close();
		}
	}
	
	public XmlDoc.Element execute(
            ServerRoute route,
            String serviceName, String args,
            ServerClient.Input input, ServerClient.Output output, RequestOptions ops) throws Throwable {

        RemoteServer rs = new RemoteServer(_cd);
        ServerClient.Connection cxn = rs.open();
        try {

            _auth.authorize(cxn);
            return cxn.execute(route,serviceName,args,input,output,ops);

        } finally {

            cxn.close();
        }
    }

	/**
	 * Uses the same per-call connection pattern, with several inputs passed through to
	 * executeMultiInput.
	 */
	public XmlDoc.Element executeMultiInput(
	        ServerRoute route,
	        String serviceName, String args,
	        List<ServerClient.Input> inputs, ServerClient.Output output,
	        RequestOptions ops) throws Throwable {
	    RemoteServer rs = new RemoteServer(_cd);
	    ServerClient.Connection cxn = rs.open();
	    try {

	        _auth.authorize(cxn);
	        return cxn.executeMultiInput(route, serviceName, args, inputs, output, ops);

	    } finally {

	        cxn.close();
	    }
	}
}
