/*
 * Holds the details of one network request: protocol, source address, encryption flag, an optional
 * access restriction, the socket and optional execution hooks. Each thread publishes one instance
 * through a static ThreadLocal. The static accessors context, callingSourceAddress and
 * peerCertificateChain return null on a thread until setContext has stored a context there.
 * checkAccessRestrictions passes the context to the restriction's check, and preExecute and
 * postExecute forward to the execution context only once setExecutionContext has supplied one.
 */
package arc.network;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// contextual information for network requests

public class NetworkContext {
  public NetworkContext(String protocol, InetAddress source, boolean encrypted,
      NetworkContextAccessRestriction acl, Socket s) {
    _protocol = protocol;
    _source = source;
    _encrypted = encrypted;
    _ar = acl;
    _s = s;
  }
  
  // StaticContext -- ThreadLocal
  public static NetworkContext context() {
    return CONTEXT.get();
  }
  
  public static void setContext(NetworkContext ctx) {
    CONTEXT.set(ctx);
  }
  
  public String protocol() {
    return _protocol;
  }
  
  public InetAddress source() {
    return _source;
  }
  
  public String sourceToString() {
    if (_source == null) {
      return null;
    }
    return _source.toString();
  }
  
  public static InetAddress callingSourceAddress() {
    NetworkContext ctx = CONTEXT.get();
    if (ctx == null) {
      return null;
    }
    return ctx.source();
  }
  
  public boolean encrypted() {
    return _encrypted;
  }
  
  public boolean haveAccessRestrictions() {
    if (_ar == null) {
      return false;
    }
    return true;
  }
  
  public NetworkContextAccessRestriction accessRestriction() {
    return _ar;
  }
  
  /**
   * With no restriction this returns quietly; anything thrown by check propagates to the caller.
   */
  public void checkAccessRestrictions() throws Throwable {
    if (_ar != null) {
      _ar.check(this);
    }
  }
  
  public Socket socket() {
    return _s;
  }
  
  public void setExecutionContext(NetworkExecutionContext ec) {
    _ec = ec;
  }
  
  /**
   * Reads the current thread's context, not an instance. It gives null when no context is set,
   * when the socket is not an SSLSocket, or when the peer is unverified.
   */
  public static Certificate[] peerCertificateChain() throws Throwable {
    NetworkContext ctx = NetworkContext.context();
    if (ctx == null) {
      return null;
    }
    if (ctx._s instanceof SSLSocket) {
      // See if we have a peer
      try {
        SSLSocket sslSocket = (SSLSocket) (ctx._s);
        SSLSession sslSession = sslSocket.getSession();
        return sslSession.getPeerCertificates();
      }
      catch (SSLPeerUnverifiedException e) {
        return null;
      }
    }
    return null;
  }
  
  public void preExecute() {
    if (_ec != null) {
      _ec.preExecute();
    }
  }
  
  public void postExecute() {
    if (_ec != null) {
      _ec.postExecute();
    }
  }
  
  private String _protocol;
  private InetAddress _source;
  private boolean _encrypted;
  private NetworkContextAccessRestriction _ar;
  private Socket _s;
  private NetworkExecutionContext _ec;
  
  /**
   * Each thread sees only the value it last set; the value stays until setContext is called again
   * on that thread, for example with null.
   */
  private static ThreadLocal<NetworkContext> CONTEXT = new ThreadLocal<NetworkContext>();
}
