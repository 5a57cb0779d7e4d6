package arc.http;

import arc.dtype.StringType;
import arc.streams.LongInputStream;
import arc.streams.NullOutputStream;
import arc.streams.SizedInputStream;
import arc.streams.StreamCopy;
import arc.streams.StringOutputStream;
import arc.streams.UnsizedInputStream;
import arc.utils.AuthenticationCredentials;
import arc.utils.CollectionUtil;
import arc.utils.KeyValuePair;
import arc.utils.Path;
import arc.utils.StringUtil;
import arc.utils.UrlEncode;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An HTTP request message.
 * 
 */

public class HttpRequest extends HttpMessage {

    /**
     * The default host name if one is not explicitly provided.
     */

    public static final String LOCALHOST = "localhost";
    
    /**
     * The MIME type indicating url encoded data
     */
    
    public static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    
    /**
     * The MIME type indicating multi-part form data
     */
    
    public static final String FORM_MULTIPART = "multipart/form-data";
    
    /**
     * The url form variable containing XML arguments 
     */
    
    public static final String XARGS = "::xargs";
    
    /**
     * The url form variable containing shell arguments 
     */
    
    public static final String SARGS = "::sargs";
    
    /**
     * The url form variable containing XML variable settings 
     */
    
    public static final String XVARS = "::xvars";
    
    /**
     * The url form variable containing shell variable settings 
     */
    
    public static final String SVARS = "::svars";
    
    /**
     * The Expect check for continue value to look for
     */
    
    public static final String EXPECT_CHECK_FOR_CONTINUE = "100-continue";
    
    /**
     * An exception indicating an error in shell syntax for a shell 
     * variable in a form request.
     * 
     */
    
    public static class ExShellArgumentSyntax extends Exception {

        public ExShellArgumentSyntax(String vname,String args,String cause) {

            super("Error in URL arguments. Expected valid shell syntax for argument named, '"
                    +vname+"'. Found: '"+args+"': Cause: "+cause);
        }
    }
    
    /**
     * An exception indicating an error in XML syntax for an XML 
     * variable in a form request.
     * 
     */
    
    public static class ExXmlArgumentSyntax extends Exception {

        public ExXmlArgumentSyntax(String vname,String args,String cause) {

            super("Error in URL arguments. Expected valid XML for argument named, '"
                    +vname+"'. Found: '"+args+"': Cause: "+cause);
        }
    }
    
    /**
     * An exception indicating an invalid variable document for a 
     * variable in a form request.
     * 
     */
    
    public static class ExVarArgumentSyntax extends Exception {

        public ExVarArgumentSyntax(String vname,String args,String cause) {

            super("Error in URL arguments. Expected document of the form :variable -name name value, ... for, '"
                    +vname+"'. Found: '"+args+"': Cause: "+cause);
        }
    }

    /**
     * Create a new request message.
     * 
     * @param proto      The protocol (see Http.protocolString).
     * @param port       The listening port that was connected to by the client.
     * @param method     The method.
     * @param uri        The uri.
     * @param version    The HTTP message version.
     * @param ctrls      A list of control key:value pairs.
     * @param in         The input stream
     * @throws Throwable An error occurred.
     */

    public HttpRequest(int proto, int port, String method, String uri, Version version, List<KeyValuePair> ctrls, HttpInputStream in)
            throws Throwable {

        super(version, ctrls);

        _proto = proto;
        _port = port;
        _method = method;
        _in = in.stream();
        // -1 marks the body length as not yet read from the headers.
        _remaining = -1;
        // setUri runs last and may throw, for example on a malformed absolute URL.
        setUri(uri);
    }

    /**
     * Return the protocol.
     * 
     * @return The protocol, as understood by Http.protocolString().
     */

    public int protocol() {

        return _proto;
    }

    /**
     * Get the protocol name (either 'http' or 'https')
     * 
     * @return The name
     */

    public String protocolName() {

        try {
            return Http.protocolString(protocol());
        } catch (Throwable t) {
            return "UNKNOWN";
        }
    }
    
    /**
     * Get the protocol name (either 'http' or 'https').
     * This method uses the X-Forwarded-Proto header if it is available, otherwise
     * it returns null.
     *  
     * @return The name
     */

    public String forwardedProtocolName() {

        try {
            return controlValue("X-Forwarded-Proto");
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Return the name of the publicly available protocol that the client used.
     * If the request was forwarded, this will be the protocol best known (https vs http).
     * 
     * @return The public protocol name, or UNKNOWN if it cannot be determined.
     */
    
    public String publicProtocolName() {

        try {
            // The X-Forwarded-Proto value is returned as sent.
            String proto = forwardedProtocolName();
            if(proto==null) {
                proto = protocolName();
            }
            return proto;
        } catch (Throwable t) {
            return "UNKNOWN";
        }
    }

    /**
     * Get the host address. This will first check the request headers for the 
     * X-Forwarded-Host header value, if it is present, that will
     * be used instead of the Host value. If a port is given in the header, it will
     * be ignored - the port() value should be used to determine the port (while port() and
     * forwardedPort() are essentially equal, the forwarded value should be used in redirects to
     * support transparent forwarding).
     * 
     * @return The host name.
     */

    public String host() {
        
        String host = controlValue("X-Forwarded-Host");
        if(host==null) {
            host = controlValue("Host");
        }
        if (host == null) {
            host = LOCALHOST;
        } else {
            // A bracketed IPv6 address keeps its colons: the port follows the ']'.
            int idx = host.indexOf(':', host.startsWith("[") ? host.indexOf(']') : 0);
            // Example: "[::1]:8080" gives "[::1]", and "example.org:8443" gives "example.org".
            if (idx != -1) {
                host = host.substring(0, idx);
            }
        }

        return host;
    }
    
    /**
     * Get the host address with optional port. This will first check the request headers 
     * for the X-Forwarded-Host header value, if it is present, that will 
     * be used instead of the Host value. If a port is given in the header, that will be
     * include.
     * 
     * @return The host name.
     */

    public String hostAndPort() {
        String host = controlValue("X-Forwarded-Host");
        if(host==null){
            host = controlValue("Host");
        }
        if (host == null) {
            host = LOCALHOST;
        }
        // Any port is kept, so "example.org:8443" is returned unchanged.
        return(host);
    }
    
    /**
     * Get the protocol, host and optional port, in the form protocol://host:port
     * 
     * @return THe string.
     */
    
    public String protocolHostAndPort(){
        // Uses the protocol of the local connection, not X-Forwarded-Proto, even though the host
        // may come from X-Forwarded-Host.
        String proto = protocolName();
        return(proto+"://"+hostAndPort());
    }

    /**
     * Get the port number the requested was made to.
     * 
     * @return The number
     */

    public int port() {

        return _port;
    }
    
    /**
     * The x-forwarded-port value. If it is not set, this will return -1.
     * 
     * @return The x-forwarded-port value.
     */
    
    public int forwardedPort() {
        String port = controlValue("X-Forwarded-Port");
        if(port!=null){
            // A non-numeric header makes parseInt throw NumberFormatException.
            return Integer.parseInt(port);
        }
        return -1;
    }
    
    /**
     * Get the port that the client saw. If the request was forwarded, this
     * will be the port that the original request was made on. If the request
     * was not forwarded it will be the port that was used.
     * 
     * @return The public port.
     */
    
    public int publicPort() {
        int port = forwardedPort();
        // A forwarded port of 0 or below, or none at all, falls back to the connected port.
        if(port>0) {
            return port;
        }
        return port();
    }

    /**
     * Get the URI path.
     * 
     * @return The path
     */

    public String path() {

        return uri();
    }

    /**
     * Get the host's URL.
     * 
     * @return The URL for the host
     * @throws Throwable An error occurred.
     */

    public String hostUrl() throws Throwable {

        return Http.protocolString(protocol()) + "://" + host();
    }

    /**
     * Get the originating address of the caller.
     * 
     * @return The address
     */

    public InetAddress origin() {

        return _origin;
    }

    /**
     * Is traffic encrypted?
     * 
     * @return True if it is.
     */

    public boolean encrypted() {

        return _encrypted;
    }

    /**
     * Is the client trusted?
     * 
     * @return True if so.
     */

    public boolean trusted() {

        return _trusted;
    }

    /**
     * Get the calling route for this request.
     * 
     * @return The call route. 
     */
    
    public String callRoute() {
        return _callRoute;
    }
    
    /**
     * Get the authentication credentials.
     * 
     * @return The authenticated user, or null.
     */

    public AuthenticationCredentials credentials() {

        return _credentials;
    }

    /**
     * Get the method.
     * 
     * @return The method
     */

    public String method() {

        return _method;
    }

    /**
     * Get the URI.
     * 
     * @return The URI
     */

    public String uri() {

        return _uri;
    }
    
    /**
     * Get the full URI.
     * 
     * @return The full URI
     */

    public String fullUri() {

        return _fullUri;
    }

    /**
     * Get the Translated, full URI.
     * 
     * @return The full URI
     */

    public String translatedFullUri() {

        return translatedUri(_fullUri);
    }
    
    /**
     * URI to go to next.
     * 
     * @return Next URI
     */

    public String responseUri() {

        return _nextUri;
    }

    /**
     * Get the URI arguments as an XML document root element
     * 
     * @return The element or null if there are no URI arguments.
     */

    public XmlDoc.Element arguments() {

        return _args;
    }

    /**
     * Get the URI variables.
     * 
     * @return The arguments as a hashmap.
     */

    public Map<String, String> variables() {

        return _vars;
    }

    /**
     * Get the raw URI variables. These are not toLowerCase()'d as are the
     * result returned from variables().
     * 
     * @return The arguments as a hashmap.
     */

    public Map<String, String> rawVariables() {

        return _rawVars;
    }

    /**
     * Get a String representation.
     * 
     * @return The request
     */

    @Override
    public String toString() {

        return uri() + " " + variablesToString();
    }

    /**
     * Get the value of a variable.
     * 
     * @param varName
     *                The name
     * @return The value, or null.
     */

    public String variableValue(String varName) {

        // Names in _vars are lowercased by addVars, so a lookup with capitals only finds values
        // stored through addVariable. Returns null when no variables exist.
        if (_vars == null) {
            return null;
        }
        return _vars.get(varName);
    }

    /**
     * Add a variable and its value.
     * 
     * @param varName
     *                The variable
     * @param value
     *                The value
     */

    public void addVariable(String varName, String value) {

        // Stored as given, without lowercasing, and _rawVars is not updated.
        if (_vars == null) {
            _vars = new HashMap<String, String>();
        }
        _vars.put(varName, value);
    }

    /**
     * Remove a variable.
     * 
     * @param varName
     *                The variable
     */

    public void removeVariable(String varName) {

        if (_vars != null) {
            _vars.remove(varName);
        }
    }

    /**
     * Return the request controls as a string.
     * 
     * @return The string
     */

    public String controlsToString() {

        String controlsAsString = null;
        Collection<KeyValuePair> controls = this.controls();
        if(CollectionUtil.isNotEmpty(controls)){
            StringBuilder sb = new StringBuilder("[");
            Iterator<KeyValuePair> it = controls.iterator();
            while(it.hasNext()){
                KeyValuePair kvp = it.next();
                sb.append(kvp.key()+"%"+kvp.value());
                if(it.hasNext()){
                    sb.append("%%");
                }
            }
            sb.append("]");
            controlsAsString = sb.toString();
        }
        return(controlsAsString);
    }

    /**
     * Return the request raw variables as a String.
     * 
     * @return The string
     */

    public String rawVariablesToString() {

        // Returns an empty string, not "[]", when no variables exist.
        if (_rawVars == null) {
            return "";
        }
        String key, value, vars = "[";
        boolean first = true;
        for (Iterator<String> it = _rawVars.keySet().iterator(); it.hasNext();) {
            key = it.next();
            value = _rawVars.get(key);
            if (first) {
                first = false;
            } else {
                vars += ", ";
            }
            vars += key + "=" + (StringUtil.isEmptyOrNull(value) ? "" : value);
        }
        vars += "]";
        return vars;
    }

    /**
     * Return the request variables as a String.
     * 
     * @return The string
     */

    public String variablesToString() {

        return variablesToString(null);
    }

    /**
     * Return the request variables as a String using a variable value transform
     * to obfuscate some variable values
     * 
     * @param vt An optional variable value transformer.
     * @return The string
     */

    public String variablesToString(VariableValueTransform vt) {

        if (_vars == null) {
            return "";
        }
        String key, value, vars = "[";
        boolean first = true;
        for (Iterator<String> it = _vars.keySet().iterator(); it.hasNext();) {
            key = it.next();
            value = _vars.get(key);
            if (first) {
                first = false;
            } else {
                vars += ", ";
            }
            if (vt != null) {
                // The transform receives the key and the stored value, and its result is printed
                // in place of the value; a null is printed as nothing.
                value = vt.variableValue(key, value);
            }
            vars += key + "=" + (value == null ? "" : value);
        }
        vars += "]";
        return vars;
    }

    /**
     * Set the URI. Any query arguments are added to the variables; if there
     * are none, existing arguments and variables are cleared.
     * 
     * @param uri
     *                The URI.
     */

    public void setUri(String uri) throws Throwable {

        _fullUri = uri;
        
        if (uri != null) {
            /*
             * If the uri is of the form http://...*, get the path and
             * process that since the uri form is sometimes used in http 
             * message.
             */
            int idx = uri.indexOf(":/");
            if(idx!=-1){
                int qidx = uri.indexOf('?');
                // An absolute URL is only assumed when ":/" appears before any '?'; a ":/" inside
                // a query value is left alone.
                if(qidx == -1 || idx<qidx){
                    /*
                     * Actually has a protocol, get the path.
                     */
                    URL url = new URL(uri);
                    uri = url.getFile();
                } 
                /*
                 * Else, we are good
                 */
            }
           
            Collection<KeyValuePair> vars = null;
            if ((idx = uri.indexOf('?')) != -1) {
                String args = uri.substring(idx + 1);

                // Extract arguments
                uri = uri.substring(0, idx);
                vars = UrlEncode.decodeParameters(args,'&');
            }
            // Cache variables if there are any
            if ((vars != null) && (vars.size() != 0)) {
                // addVars adds to whatever variables already exist rather than replacing them, and
                // it may replace uri itself through ::processor.
                uri = addVars(vars, uri);
                
            } else {
                // With no query variables, earlier arguments and variables are cleared, so a later
                // setUri resets state left by a previous URI.
                _args = null;
                _vars = null;
                _rawVars = null;
            }
        }
        // _uri holds the path without the query, while _fullUri keeps the string exactly as
        // passed.
        _uri = uri;
    }

    /**
     * Add a trailing slash for requests that have been submitted without one,
     * for the purpose of redirects. If the uri contains a query string, the
     * slash is added before the query string.
     * @return The updated URI.
     */
    
    public String addTrailingSlashForRedirect() {
        String url = fullUri();
        
        /*
         * If the url is not absolute, make it absolute.
         */
        if(url.startsWith("/")){
            String host = protocolHostAndPort();
            url = host+url;
        }
        /*
         * Now, if a trailing slash was not given, add one.
         */
        int idx = url.indexOf('?');
        if(idx==-1){
            /*
             * No query string, we can check to see if it ends with a slash
             * and directly return it if it does.
             */
            if(url.endsWith("/")) {
                return(url);
            } else {
                return(url+"/");
            }
        } else {
            /*
             * There is a query string. 
             */
            String prefix = url.substring(0,idx);
            if(!prefix.endsWith("/")){
                prefix += "/";
            }
            return(prefix+url.substring(idx));
        }
        
    }
    
    /**
     * Get the real URI, if translation rules are in force.
     * 
     * @return The URI
     */

    public String translatedUri() {

        return translatedUri(_uri);
    }
    
    /**
     * Using the registered translation rules, translate the given URI.
     * 
     * @param uri The URI.
     * 
     * @return Real URI
     */

    public String translatedUri(String uri) {

        return translatedUri(uri, _transFrom, _transTo);
    }
    
    /**
     * Given a from/to device URI translation, translate a given uri
     * from its external form to the internal form. This does not translate the
     * protocol, or host address and port, it just translates the path.
     * 
     * @param uri The uri
     * @param from The from path to translate
     * @param to The translated to path.
     * @return The translated uri
     */
    
    public static String translatedUri(String uri, String from, String to) {
        // An empty or null uri maps to the 'to' path itself, which may be null.
        if(uri==null||uri.length()==0){
            return to;
        }

        /*
         * If the uri contains a protocol, consume it
         */

        int idx = uri.indexOf("://");
        if(idx!=-1){
            idx = uri.indexOf('/',idx+3);
            if(idx==-1){
                idx = uri.length();
            }
        }
        else{
            idx = 0;
        }

        if (from != null) {
            // The length of from is skipped without comparing the text. Example: uri "/ext/a/b",
            // from "/ext" and to "/int" give rem "/a/b", joined to "/int" by Path.combine; with to
            // null, the result is "/a/b".
            idx+= from.length();
        } 
        
        String url;
        if (to == null) {
            
            url = uri.substring(idx);
            
        } else {
            
            String rem = uri.substring(idx);
            url = Path.combine(to, rem, "/");
        }

        return url;
    }

    /**
     * Remove the translation 'to' prefix from the given URI, if present.
     * 
     * @param uri The URI.
     * 
     * @return The URI without the prefix.
     */
    
    public String relativeUri(String uri){
        // Same prefix test as externalUri, but the remainder is returned without any prefix.
        if (_transTo != null && uri.startsWith(_transTo)) {
            uri = uri.substring(_transTo.length());
        } 
        return uri;
    }
    
    /**
     * Convert an internal URI, possibly containing the translation mount 
     * point, back to the external URI. This does not translate the
     * protocol, or host address and port, it just translates the path.
     * 
     * @param uri The internal URI.
     * 
     * @return The external URI, or null.
     */
    
    public String externalUri(String uri) {
        
        if (_transTo == null) {
            return uri;
        }

        // Only a URI under the 'to' mount is mapped back; anything else is returned unchanged.
        if (uri.startsWith(_transTo)) {
            String rem = uri.substring(_transTo.length());
            uri = Path.combine(_transFrom, rem, "/");
        }

        return uri;
    }

    /**
     * Get the number of form parts
     * 
     * @return The number or 0 if there are none.
     */

    public int numberOfFormParts() {

        if (_mpf == null || !hasNext()) {
            return 0;
        }
        // Counts only the attachments not yet taken by next(). Example: 5 attachments with 2
        // already taken gives 3.
        return (_mpf.numberOfAttachments() - _asIdx);
    }

    /**
     * Check to see if there are any remaining input streams.
     * 
     * @return True if so.
     */

    public boolean hasNext() {

        // -1 means the body has not been split into multipart attachments, so the answer comes
        // from the raw body size. A chunked body counts as available because its marker is
        // Long.MAX_VALUE.
        if (_asIdx == -1) {
            /*
             * We haven't set the size yet, so it is possible there are more.
             * Stream messages can be of arbitrary length. So there are items if
             * the size is not 0.
             */
            setRemaining();
            if (_remaining > 0) {
                return true;
            }
            return false;
        }
        if (_mpf == null) {
            return false;
        }
        if (_asIdx >= _mpf.numberOfAttachments()) {
            return false;
        }
        return true;
    }

    /**
     * Get the mime type, if there is one.
     * 
     * @return The type, or null.
     */

    public String contentType() {

        return controlValue("Content-Type");
    }

    /**
     * Get the next message content length, if there is one.
     * 
     * @return The length or -1 if unspecified.
     */

    public long contentLength() {

        String len = controlValue("Content-Length");
        if (len == null) {
            return -1;
        }
        try {
            long length = Long.parseLong(len);
            // Long.MAX_VALUE is reported as unspecified, the same as a missing, negative or
            // unparseable value, matching the unknown-size marker in setRemaining.
            if(length == Long.MAX_VALUE || length < 0) {
                return -1;
            }
            return(length);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Extract the MIME part of the content type. For example, 'text/plain' from
     * 'text/plain; charset="UTF-8"'. This will return null if no content type
     * has been set.
     * 
     * @return The MIME type string
     */

    public String contentMimeType() {

        return contentMimeType(contentType());
    }

    /**
     * Extract the MIME part of the content type. For example, 'text/plain' from
     * 'text/plain; charset="UTF-8"'. This will return null if no content type
     * has been set.
     * 
     * @return The MIME type string
     */

    public static String contentMimeType(String typeSpec) {

        if (typeSpec == null) {
            return (null);
        }
        int idx = typeSpec.indexOf(';');
        if (idx == -1) {
            return (typeSpec);
        } else {
            // The result is not trimmed, so "text/plain ; x=1" gives "text/plain " with a trailing
            // space; isAForm trims before comparing.
            return (typeSpec.substring(0, idx));
        }
    }

    /**
     * Extract the content encoding, if there is one. For example, 'UTF-8' from
     * 'text/plain; charset="UTF-8"'.
     * 
     * @return The encoding string
     */

    public String contentEncoding() {

        return contentEncoding(contentType());
    }

    /**
     * Extract the content encoding, if there is one. For example, 'UTF-8' from
     * 'text/plain; charset="UTF-8"'.
     * 
     * @return The encoding string
     */

    public static String contentEncoding(String typeSpec) {

        if (typeSpec == null) {
            return (null);
        }
        int idx = typeSpec.indexOf("charset=");
        if (idx == -1) {
            return (null);
        }
        // 8 is the length of "charset=". Example: 'text/plain; charset="UTF-8"; x=1' gives
        // '"UTF-8"; x=1', which is cut at ';' and stripped of quotes to UTF-8.
        String cs = typeSpec.substring(idx + 8);
        idx = cs.indexOf(';');
        if (idx == -1) {
            return (StringUtil.trim(cs, '"'));
        }
        String enc = cs.substring(0, idx);
        enc = StringUtil.trim(enc, '"');
        return (enc);
    }
    
	/**
	 * Extract the value of a parameter from the content type.
	 * 
	 * @return The value of the parameter
	 */

	public String contentTypeParameter(String name) {
		
		String type = contentType();
		return contentTypeParameter(type, name);
	}
    
	/**
	 * Extract the value of a parameter with a given name from the content type.
	 * 
	 * @return The value of the parameter
	 */

	public static String contentTypeParameter(String typeSpec, String name) {

        if (typeSpec == null) {
            return (null);
        }
        StringTokenizer st = new StringTokenizer(typeSpec, ";");
		while (st.hasMoreTokens()) {
			String p = st.nextToken().trim();
			int idx = p.indexOf('=');
			if (idx != -1) {
				String key = p.substring(0, idx);
				if (key.equalsIgnoreCase(name)) {
					// The value is returned as written, including any quotes. Only the first
					// parameter whose name matches, ignoring case, is used.
					String value = p.substring(idx + 1);
					return value;
				}
			}
        }
		return null;
	}
	
    /**
     * Get the next field or null.
     * 
     * @return The field.
     */

    public LongInputStream next() {

        String te;

        if (_asIdx == -1) {
            if (setRemaining()) {
                if (_remaining == 0) {
                    return null;
                }
                long size = _remaining;
                _din = new SizedInputStream(_in, size);
                String type = contentType();
                _din.setType(type);
                // The whole declared body is handed out as one stream, so this drops _remaining to
                // 0 and the next call returns null. Example: Content-Length 42 gives one 42-byte
                // stream, then null.
                _remaining -= size;
                return _din;
                
            }
            /*
             * Check to see if there is chunked encoding
             */
            te = controlValue("Transfer-Encoding");
            if (te == null) {
                /*
                 * No chunking transfer encoding. There are no further input streams.
                 */
                return null;
            }
            if (!te.equalsIgnoreCase("chunked")) {
                /*
                 * Chunking transfer encoding is the only supported format. Not sure what to do about this
                 * so stop reading here.
                 */
                return null;
            }
            // Reached only when setRemaining() returned false. Setting _remaining to 0 below makes
            // the following call see a known size of zero and return null, so the chunked body is
            // also handed out only once.
            _din = new UnsizedInputStream(new ChunkedHttpInputStream(_in));
            String type = contentType();
            _din.setType(type);
            _remaining = 0;
            return _din;

        }
        
        if (_mpf == null) {
            return null;
        }
        if (_asIdx >= _mpf.numberOfAttachments()) {
            return null;
        }

        // After a multipart form has been parsed, _asIdx is 0, and each call hands out the next
        // attachment in parse order until all are taken.
        LongInputStream in = _mpf.attachment(_asIdx++);
        return in;
    }
    
    /**
     * Does this request contain a form?
     * @return True if it does.
     */
    
    public boolean isAForm() {
        String type = this.contentType();
        if(type==null){
            return false;
        }
        if (contentMimeType(type).trim().equalsIgnoreCase(FORM_URL_ENCODED)) {
            return(true);
        }
        // Multipart is matched by prefix because the header carries a boundary parameter after the
        // type.
        if (type.toLowerCase().startsWith(FORM_MULTIPART)) {
            return(true);
        }
        return(false);
    }

    /**
     * Process form data (if there is any).
     * 
     * @throws Throwable
     *                   The content type is not supported or an I/O error occurred.
     */

    public void processForm() throws Throwable {

        processForm(null);
    }
    
    /**
     * Process form data (if there is any).
     * 
     * @param maxNb The maximum number of message parts to allow.
     * @throws Throwable
     *                   The content type is not supported or an I/O error occurred.
     */

    public void processForm(int maxNb) throws Throwable {

        processForm(maxNb,null);
    }

    
    /**
     * Process form data (if there is any). If the content type indicates either
     * a form or multi-part form, then the remaining input stream will be consumed and
     * any variables in either the query string or the message body will be added to
     * the variables map.
     * 
     * @param vl The listener receiving form variable settings.
     *           
     * @throws Throwable
     *                   The content type is not supported or an I/O error occurred.
     */

    public void processForm(FormVariableListener vl) throws Throwable {

        processForm(-1,vl);
    }
    
    /**
     * Process form data (if there is any). If the content type indicates either
     * a form or multi-part form, then the remaining input stream will be consumed and
     * any variables in either the query string or the message body will be added to
     * the variables map.
     * 
     * @param maxNbParts The maximum number of parts to allow in a multi-part form.
     * @param vl The listener receiving form variable settings.
     *           
     * @throws Throwable
     *                   The content type is not supported or an I/O error occurred.
     */

    public void processForm(int maxNbParts,FormVariableListener vl) throws Throwable {

        // Only a POST with a form content type and a body is read; otherwise the body is left
        // untouched for next().
        if (!method().equalsIgnoreCase("post")) {
            return;
        }
        if(!isAForm()){
            return;
        }
        if(!hasNext()){
            return;
        }

        LongInputStream in = next();
        String type = contentType();
    
        Collection<KeyValuePair> vars;
        if ((type == null) || contentMimeType(type).trim().equalsIgnoreCase(FORM_URL_ENCODED)) {
            // url encoded form
            long rem = in.remaining();
            // The buffer is sized to the body when that size is known and under 8192 bytes, and to
            // 8192 otherwise. Example: 300 bytes gives 300; an unknown (-1) or 1 MB body gives
            // 8192.
            int capacity = (rem > 0 && rem < 8192) ? (int) rem : 8192;
            StringOutputStream os = new StringOutputStream(capacity);
            StreamCopy.copy(in, os);
            String args = os.value();
            vars = UrlEncode.decodeParameters(args,'&');
        } else if (type.toLowerCase().startsWith(FORM_MULTIPART)) {
            // Multipart form
            int idx = type.indexOf("boundary=");
            if (idx == -1) {
                throw new Exception(
                        "Missing boundary for multipart/form-data");
            }
            // 9 is the length of "boundary=". Everything after it is taken as the boundary.
            // Example: "multipart/form-data; boundary=XyZ" gives "XyZ".
            idx += 9;
            String boundary = type.substring(idx);
            _mpf = new MultipartFormInputStream(maxNbParts);
            _mpf.parse(in, boundary, in.remaining(),vl);
            vars = _mpf.variables();
            // Switches next() and hasNext() from the raw body to the parsed attachments.
            _asIdx = 0;
        } else{
            throw new Exception("Unsupported form data type "
                    + type);
        }
        // Body variables go through the same addVars as query variables, so a ::processor field in
        // the body can also replace the URI.
        _uri = addVars(vars,_uri);
        
    }

    /**
     * Get the 'If-Modified-Since' value, if specified.
     * 
     * @return The date, or null if not set.
     */

    public Date ifModifiedSince() {

        return HttpDate.parse(controlValue("If-Modified-Since"));
    }

    /**
     * Get the accepted compression encoding types.
     * Only 'gzip' and 'deflate' are currently supported.
     * 
     * @return The transforms. This list is empty if there is no Accept-Encoding
     *         header, and null if none of the listed encodings can be applied. 
     */

    public List<HttpCompression> acceptedCompressionTypes() {
        // Parsed once and cached. A missing header caches an empty list. A header naming no
        // supported coding leaves _compression null, so null is returned and the header is parsed
        // again on the next call.
        if (_compression == null) {
            String ae = controlValue("Accept-Encoding");
            if(ae==null) {
                _compression = new ArrayList<HttpCompression>(0);
            } else{
                StringTokenizer st = new StringTokenizer(ae,",");
                while(st.hasMoreTokens()){
                    String ct = st.nextToken();
                    /*
                     * Get the type. If it is a q=n value, check to make sure that n is greater than 0
                     * or skip this type.
                     */
                    String ctype = null;
                    int idx = ct.indexOf(';');
                    if(idx==-1){
                        ctype = ct.trim();
                    } else {
                        String qval = ct.substring(idx+1);
                        int eqIdx = qval.indexOf('=');
                        if(eqIdx!=-1){
                            String val = qval.substring(eqIdx+1).trim();
                            try{
                                double nval = Double.parseDouble(val);
                                // A q of 0 excludes the coding; an unparseable q, or a ';' part
                                // without '=', also skips it. Example: "gzip;q=0, deflate;q=0.5"
                                // yields only DEFLATE.
                                if(nval>0){
                                    ctype = ct.substring(0,idx).trim();
                                } 
                            } catch(Throwable e) {}
                        } 
                    }
                    /*
                     * Process the type
                     */
                    if(ctype!=null) {
                        HttpCompression c = null;
                        if (ctype.equalsIgnoreCase("gzip")||ctype.equalsIgnoreCase("x-gzip")) {
                            c = HttpCompression.GZIP;
                        } else if (ctype.equalsIgnoreCase("deflate")) {
                            c = HttpCompression.DEFLATE;
                        }
                        if(c!=null){
                            if(_compression==null){
                                _compression = new Vector<HttpCompression>(4);
                            }
                            // Order follows the header, and repeats are kept.
                            _compression.add(c);
                        }
                    }
                }
            }
        }
        return _compression;
    }
    
    /**
     * Clear the compression type.
     */
    
    public void clearCompressionTypes(){
        // A non-null empty list stops acceptedCompressionTypes from parsing the header again.
        _compression = Collections.emptyList();
    }

    /**
     * Discard remaining attachments.
     * 
     * @throws Throwable
     *                   An error occurred.
     */

    @Override
    public void discard() throws Throwable {
 
        // A body of unknown size (chunked, or declared as Long.MAX_VALUE) is not drained here; a
        // sized body has its unread bytes consumed.
        if((_din!=null) && !_unknownSize){
            StreamCopy.copy(_din, new NullOutputStream());
        }
        if(_mpf!=null){
            // Attachments are closed and the form is dropped, so later next() calls return null.
            _mpf.closeAllAttachments();
            _mpf = null;
        }
    }
    
    /**
     * Save the request to the stream.
     * 
     * @param out The stream.
     * @throws Throwable An error occurred.
     */
    
    public void save(DataOutputStream out) throws Throwable {
        
        /*
         * Save full URI and method.
         */
        
        out.writeUTF(fullUri());
        // Written order is full URI, method, control count, key/value pairs, body length, then the
        // body bytes; restore reads them back in this order.
        out.writeUTF(_method);
        
        /*
         * Save the controls.
         */
        
        Collection<String> ctrls = this.controlKeys();
        if(ctrls==null){
            out.writeInt(0);
        } else {
            out.writeInt(ctrls.size());
            Iterator<String> it = ctrls.iterator();
            while(it.hasNext()){
                String key = it.next();
                out.writeUTF(key);
                out.writeUTF(this.controlValue(key));
            }
        }
        
        /*
         * Save remaining input stream.
         */
        
        setRemaining();
        // The length is taken from the headers if not yet known. The body bytes copied right after
        // it are read back by restore through _in.
        out.writeLong(_remaining);
        if(_remaining==0) {
            return;
        }
        StreamCopy.copy(new SizedInputStream(_in,_remaining), out);
    }
    
    /**
     * Restore the request from the given stream.
     * 
     * @param in The stream.
     * @throws Throwable An error occurred.
     */
    
    public void restore(DataInputStream in) throws Throwable {
        
        /*
         * Restore full URI and method.
         */
        
        String uri = in.readUTF();
        // setUri re-parses any query variables from the saved full URI.
        setUri(uri);
        _method = in.readUTF();
        
        /*
         * Restore the controls.
         */
        
        clearControls();
        
        int nb = in.readInt();
        for(int i=0;i<nb;i++){
            String key = in.readUTF();
            String value = in.readUTF();
            addControl(key,value);
        }
        
        /*
         * Restore the input stream
         */
        
        _in = in;
        // The body is then read from the restore stream itself, starting right after this length.
        // Setting _remaining directly stops setRemaining from re-reading Content-Length.
        _remaining = in.readLong();
    }
    
    /**
     * Add a post execute action.
     * 
     * @param pea The action to execute.
     */
    
    public void addPostExecuteAction(HttpPostExecuteAction pea){
        if(_peas==null){
            _peas = new ArrayList<HttpPostExecuteAction>(1);
        }
        _peas.add(pea);
    }
    
    /**
     * Notification from the associated response that this request has been executed and responded to. By
     * calling this method, the caller should be confident that the request will not be used further, and
     * hence this will trigger the processing for any post execute actions that were added.
     */
    
    public void executed(){
        if(_peas==null){
            return;
        }
        // Actions run in the order added, and the list is kept, so a second call runs them again.
        Iterator<HttpPostExecuteAction> it = _peas.iterator();
        while(it.hasNext()){
            HttpPostExecuteAction pea = it.next();
            pea.execute();
        }
    }

    /**
     * Set the URI translation rules.
     * 
     * @param from The 'from' URI.
     * @param to The 'to' URI.
     */
    
    public void setUriTranslation(String from,String to){
        _transFrom = from;
        _transTo = to;
    }
    
    /**
     * Set the origin address. This can only be done once.
     * 
     * @param origin The origin address.
     * @param encrypted Is the connection encrypted?
     * @param trusted Is the client from a trusted source?
     * 
     * @return The call route after the origin address has been added to as appropriate.
     */
    
    public String setOrigin(InetAddress origin,boolean encrypted,boolean trusted) throws Throwable {
        // Only the first call takes effect; later calls keep the first origin and flags and return
        // the existing route.
        if(_origin==null){
            _origin = origin;
            _encrypted = encrypted;
            _trusted = trusted;
            /*
             * Initialize the call route
             */
            String value = controlValue("X-Forwarded-For");
            if(value == null){
                _callRoute = origin.getHostAddress();
            } else {
                _callRoute = value + ", "+origin.getHostAddress();
            }
        }
        return(_callRoute);
    }
    
    /**
     * Set the credentials.
     * @param c The credentials
     */
    
    public void setCredentials(AuthenticationCredentials c){
        _credentials = c;
    }
    
    /**
     * Set the remaining size. This will decode the message header to
     * obtain the content length, and hence is the number of bytes that
     * follow.
     * 
     * @return True if there is a size, false otherwise. If a stream has already been created, it will
     *          return true.
     */

    private boolean setRemaining() {
       
        // Long.MAX_VALUE together with _unknownSize marks a chunked body found on an earlier call.
        // Returning false again sends next() on to the Transfer-Encoding check instead of treating
        // the value as a byte count.
        if(_remaining==Long.MAX_VALUE && _unknownSize){
            return(false);
        }
        // -1 is the constructor's "not yet read" marker, so the headers are consulted only once.
        // After that, _remaining is only counted down or overwritten by next() and restore().
        if(_remaining==-1){
            String clen = controlValue("Content-Length");
            if(clen==null){
                if(hasChunkedInput()){
                    _remaining= Long.MAX_VALUE;
                    _unknownSize= true;
                    return(false);
                } else{
                    return(false);
                }
            }
            // A non-numeric Content-Length makes parseLong throw NumberFormatException out of this
            // method, and so out of hasNext(), next() and save(). Surrounding spaces are tolerated
            // because of the trim.
            long len = Long.parseLong(clen.trim());
            if(len < 0){
                throw new NumberFormatException("Invalid Content-Length: " + clen);
            }
            _remaining = len; 
            // A declared length of exactly Long.MAX_VALUE cannot be told apart from the chunked
            // marker, so it is flagged as unknown too, and discard() will not drain it.
            if(_remaining == Long.MAX_VALUE){
                _unknownSize= true;
            }
        }
        return(true);
    }
    
    /**
     * Convert an xml-encoded argument string to XML.
     * 
     * @param args The argument string.
     * 
     * @return The root document element.
     * 
     * @throws Throwable An error occurred.
     */
    
    private XmlDoc.Element convertToXML(String vname,String args) throws Throwable {

        // A null value gives null, so _args stays unset.
        if (args == null) {
            return null;
        }
        try{
            XmlDoc doc = new XmlDoc();
            doc.parse(new StringReader(args));
            return doc.root();
        } catch(Throwable t){
            // Parse failures are reported with the variable name, the raw text and the parser's
            // message.
            throw new ExXmlArgumentSyntax(vname,args,t.getMessage());
        }
    }
    
    /**
     * Convert an shell-encoded argument string to XML. Shell arguments
     * are not supported, so this always fails.
     * 
     * @param args The argument string.
     * 
     * @return The root document element.
     * 
     * @throws Throwable An error occurred.
     */
    
    private XmlDoc.Element convertShellToXML(String vname,String args) throws Throwable {

        throw new RuntimeException("Using shell arguments in HTML not currently supported");
    }
    
    /**
     * Add URL parameters (query string found after ?, and post parameters)
     * to the uri, returning the new uri string that should execute the resource.
     * 
     * @param vars The variables.
     * @param uri The current uri
     * 
     * @return The new uri.
     * @throws Throwable An error occurred
     */

    private String addVars(Collection<KeyValuePair> vars,String uri) throws Throwable {

        if(CollectionUtil.isEmpty(vars)){
            return (uri);
        }
        
        Iterator<KeyValuePair> it = vars.iterator();
        while(it.hasNext()){
            KeyValuePair var = it.next();
            
            /*
             * Check for shell arguments variable
             */
            
            if(var.key().equalsIgnoreCase(SARGS)){
                // ::sargs and ::xargs share _args, so only one of them may appear across the query
                // string and the form body together; a second one throws. Special names are
                // matched ignoring case.
                if(_args==null){
                    // convertShellToXML always throws, so any ::sargs value fails with a
                    // RuntimeException.
                    _args = convertShellToXML(SARGS,var.value());
                    continue;
                } else {
                    throw new Exception("A "+SARGS+" variable can only be set once.");
                }
            }
            
            /*
             * Check for XML arguments variable
             */
            
            if(var.key().equalsIgnoreCase(XARGS)){
                if(_args==null){
                    _args = convertToXML(XARGS,var.value());
                    continue;
                } else {
                    throw new Exception("An "+XARGS+" variable can only be set once.");
                }
            }
            
            /*
             * Check for the response URI variable
             */
            
            if(var.key().equalsIgnoreCase("::response")){
                _nextUri = var.value();
                // The literal value "referrer", in any case, is replaced by the Referer header,
                // which is null if the client sent none.
                if(_nextUri.equalsIgnoreCase("referrer")){
                    _nextUri = this.controlValue("Referer");
                }
                continue;
            }
            
            /*
             * Check for the processing URI variable
             */
            
            if(var.key().equalsIgnoreCase("::processor")){
                /*
                 * Make sure the variable tables are set so that
                 * they can be transformed below.
                 */
                if(_vars==null){
                    // The tables must exist because the current uri is recorded as the variable
                    // "referrer" before uri is replaced by the processor value. The returned uri
                    // then names the processor.
                    _vars = new HashMap<String,String>(vars.size());
                    _rawVars = new HashMap<String,String>(vars.size());
                }
                _vars.put("referrer", uri);
                _rawVars.put("referrer", uri);
                uri = var.value();
                continue;
            }
            
            /*
             * Check for XML variables
             */
            
            if(var.key().equalsIgnoreCase(XVARS)){
                // Values from the document overwrite any variable of the same name rather than
                // being joined with ", ".
                validateAndAddVars(XVARS,var.value(),convertToXML(XVARS,var.value()));
                continue;
            }
            
            /*
             * Check for shell variables
             */
            
            if(var.key().equalsIgnoreCase(SVARS)){
                // As with ::sargs, this throws from convertShellToXML before validation, so the
                // exception is not wrapped in ExVarArgumentSyntax.
                validateAndAddVars(SVARS,var.value(),convertShellToXML(SVARS,var.value()));
                continue;
            }

            /*
             * Else, it is just an argument setting
             */
            
            if(_vars==null){
                _vars = new HashMap<String,String>(vars.size());
                _rawVars = new HashMap<String,String>(vars.size());
            }
            // Names are lowercased in _vars but kept as sent in _rawVars, and repeated names are
            // joined with ", ". Example: "A=1&a=2" gives _vars {a="1, 2"} but _rawVars {A="1",
            // a="2"}.
            String cval = _vars.get(var.key().toLowerCase());
            _vars.put(var.key().toLowerCase(),addValueToSet(cval,var.value()));
            String rcval = _rawVars.get(var.key());
            _rawVars.put(var.key(),addValueToSet(rcval,var.value()));
        }

        return uri;
    }
    
    /**
     * Example: null then "1" gives "1"; "1" then "2" gives "1, 2".
     */
    private String addValueToSet(String set, String value){
        if(set==null){
            return value;
        }
        
        return(set+", "+value);
    }
    
    /**
     * Validate a parsed variable document and add its variables.
     * 
     * @param vname
     *                The executable variable name.
     * @param args
     *                The raw value of the executable variable.
     * @param root
     *                The resulting parsed document element.
     */

    private void validateAndAddVars(String vname,String args,XmlDoc.Element root) throws Throwable {

        try {
            _vdefn.validate(root);

            List<XmlDoc.Element> vars = root.elements();
            if (vars == null || vars.size() == 0) {
                /*
                 * No variables.
                 */
                return;
            }
            if (_vars == null) {
                _vars = new HashMap<String, String>(vars.size());
                _rawVars = new HashMap<String, String>(vars.size());
            }
            for (int i = 0; i < vars.size(); i++) {
                XmlDoc.Element v = vars.get(i);
                _vars.put(v.value("@name").toLowerCase(), v.value());
                _rawVars.put(v.value("@name"),v.value());
            }
        } catch (Throwable t) {
            // Any failure, whether from validation or from reading a name, is reported as
            // ExVarArgumentSyntax carrying the raw value.
            throw new ExVarArgumentSyntax(vname, args,t.getMessage());
        }
    }
    
    /**
     * Is the return code successful?
     * 
     * @param rc The return code.
     * @return True if not successful.
     */
    
    public static boolean isNotSuccess(int rc) {
        // Only 200 to 299 counts as success. Example: 204 gives false; 199 and 304 give true.
        if(rc<200) {
            return(true);
        } else if(rc>=300) {
            return(true);
        }
        return(false);
    }
    
    /**
     * Does the request have an Expect: 100-continue check? If so, the client is expecting an
     * 100-continue response code back.
     * @return true if it does. False otherwise
     */
    
    public boolean haveExpectCheckForContinue(){
        String expect = this.controlValue("Expect");
        if(expect == null){
            return(false);
        }
        // Compared ignoring case; only the whole value "100-continue" counts.
        if(expect.equalsIgnoreCase(EXPECT_CHECK_FOR_CONTINUE)){
            return(true);
        }
        return(false);
    }
    
    private int _proto; // The protocol as an integer. See Http.*
    private int _port; // The port connected to
    private String _method; // The HTTP method
    private String _fullUri; // The full (non translated) URI
    private String _uri; // The URI
    private XmlDoc.Element _args = null; // The raw arguments
    private Map<String, String> _vars = null; // The variables
    private Map<String, String> _rawVars = null; // The raw variables.
    private String _transFrom = null; // A translation mapping
    private String _transTo = null; // A translation mapping
    private InetAddress _origin = null; // The originating address
    private String _callRoute = null; // The comma separated IP addresses that have been used to call
                                        // the server.
    private boolean _encrypted = false; // Encrypted traffic?
    private boolean _trusted = false; // A trusted client?
    private AuthenticationCredentials _credentials = null; // The authenticated credentials
    private InputStream _in; // Postdata
    /**
     * Holds -1 until read from the headers, Long.MAX_VALUE with _unknownSize for a chunked body,
     * and 0 once the body has been handed out.
     */
    private long _remaining; // Remaining bytes of postdata for next form
                             // post, length is unknown for that case
    private boolean _unknownSize = false; // true if remaining _remaining is
                                            // Long.MAX_VALUE and thus unknown.
    private String _nextUri = null; // URI to return to
    private LongInputStream _din = null; // The content input stream
    private MultipartFormInputStream _mpf = null; // If post data is multi-part
                                                    // form
    private int _asIdx = -1; // Attachment stream index
    private List<HttpCompression> _compression = null; // The accepted transformations
    private List<HttpPostExecuteAction> _peas = null; // Possible post actions to execute.
    private static XmlDocDefinition _vdefn;
    static {
        // The variable document holds any number of var elements, each carrying a name attribute
        // and a text value, such as <var name="x">1</var>.
        XmlDocDefinition.Element e = new XmlDocDefinition.Element("var",
                StringType.DEFAULT, "A variable", 0, Integer.MAX_VALUE);
        e.add(new XmlDocDefinition.Attribute("name", StringType.DEFAULT,
                "The name of the variable", 1));
        _vdefn = new XmlDocDefinition();
        _vdefn.add(e);
    }
}
