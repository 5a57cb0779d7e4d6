/*
 * Sends a SOAP message as an HTTP or HTTPS POST over a TCP connection and returns the root of the
 * XML reply. An instance holds the endpoint, namespace and optional authentication, and its send
 * passes them to the static send. That method renders the message as UTF-8, opens the connection,
 * writes a hand-built header and then the body, and parses the response body as XML. The
 * connection is closed on every path out of the call.
 */
package arc.http.soap;

import arc.http.Http;
import arc.http.HttpInputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.LongInputStream;
import arc.xml.XmlDoc;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public class HTTPSoapDestination implements SOAPDestination {

    public static enum Protocol {
        HTTP, HTTPS;
    }

    private Protocol _p;
    private String _host;
    private int _port;
    private String _path;
    private String _ns;
    private HTTPSOAPAuthentication _auth;

    /**
     * Defaults to plain HTTP.
     */
    public HTTPSoapDestination(String host, int port, String path, String ns) {
        this(Protocol.HTTP, host, port, path, ns);
    }

    public HTTPSoapDestination(Protocol p, String host, int port, String path, String ns) {

        _p = p;
        _host = host;
        _port = port;
        // The path is appended straight after host:port in the request line, so a leading slash is
        // forced; e.g. 'svc/ws' becomes '/svc/ws'.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        _path = path;
        _ns = ns;
    }

    /**
     * May be set at any time before send; null means no Authorization header is written.
     */
    public void setAuthentication(HTTPSOAPAuthentication auth) {
        _auth = auth;
    }

    @Override
    public XmlDoc.Element send(SOAPMessage msg) throws Throwable {
        return send(_p, _host, _port, _path, _auth, _ns, msg);
    }

    public static XmlDoc.Element send(Protocol p, String host, int port, String path,
            HTTPSOAPAuthentication auth, String ns, SOAPMessage msg)
            throws Throwable {
        /*
         * generate the message
         */
        String m = msg.generate(ns);
        // Content-Length must count bytes, not characters, so the length is taken from this UTF-8
        // array.
        byte[] data = m.getBytes("utf-8");

        /*
         * connect to the server
         */
        boolean secure = false;
        SSLContext sctx = null;
        // HTTPS uses the JVM's default SSL context; plain HTTP passes a null context.
        if (p.equals(Protocol.HTTPS)) {
            secure = true;
            sctx = SSLContext.getDefault();
        }
        InetAddress addr = InetAddress.getByName(host);
        NetworkConnection nc = TcpTransportLayer.INSTANCE.createSource(null, 0,
                addr, port, secure, sctx, 120000L);
        // Closing in finally releases the connection even when writing or XML parsing throws.
        try {
            /*
             * get the output
             */
            OutputStream os = nc.output(Long.MAX_VALUE);
            /*
             * header
             */
            String header = createHeader(p, host, port, path, auth, false, null,
                    null, null, data.length);

            /*
             * write to the network
             */
            os.write(header.getBytes());
            // The body follows the header directly, since the header already ends with its blank
            // line.
            os.write(data);
            os.flush();
            /*
             * parse response
             */
            HttpRequest hr = HttpParser
                    .nextResponse(new HttpInputStream(nc.input()));
            // Only the response body is read and handed to the XML parser.
            LongInputStream is = hr.next();
            XmlDoc xd = new XmlDoc();
            xd.parse(new InputStreamReader(is));
            // The document root, normally the SOAP Envelope, is returned; SOAPMessage.sendTo looks
            // up Body beneath it.
            XmlDoc.Element re = xd.root();
            return re;
        } finally {
            nc.close();
        }
    }

    private static String createHeader(Protocol proto, String host, int port,
            String url, HTTPSOAPAuthentication auth, boolean viaProxy,
            String proxyUser, String proxyPass, String cookie, long msgSize)
            throws Throwable {

        // method
        String h = "POST ";
        // protocol
        switch (proto) {

        case HTTP:
            h += "http://";
            break;
        case HTTPS:
            h += "https://";
            break;
        default:
            break;
        }
        // host + url
        h += host + ":" + port + url + " HTTP/1.1\r\n";
        // host header
        h += "Host: " + host + ":" + port + "\r\n";
        // proxy
        if (viaProxy) {
            h += "Proxy-Connection: keep-alive\r\n";
            if (proxyUser != null) {
                h += "Proxy-Authorization: Basic "
                        + Http.authorization(null, proxyUser, proxyPass)
                        + "\r\n";
            }
        }

        // Cookie
        if (cookie != null) {
            h += "Cookie: " + cookie + "\r\n";
        }
        // Authentication (if any)
        if (auth != null) {
            // headerFields returns one line without a line end, so CRLF is appended here.
            h += auth.headerFields() + "\r\n";
        }
        h += "Content-Type: text/xml; charset=\"utf-8\"\r\n";
        // msgSize is the byte count of the UTF-8 body passed in from send.
        h += "Content-Length: " + msgSize + "\r\n";
        // last line is blank;
        h += "\r\n";
        return h;
    }

}
