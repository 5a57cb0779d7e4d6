/*
 * Base for SOAP requests: generate writes the envelope and body around a method element, and
 * subclasses fill in its arguments through doAddArguments. sendTo hands the message to a
 * destination and picks the named response element out of the reply.
 */
package arc.http.soap;

import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

public abstract class SOAPMessage {

    public static final String URI_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    /*
     * The parent method node name.
     */
    private String _method;
    /*
     * The parent response node name.
     */
    private String _response;


    public SOAPMessage(String method, String response) {

        _method = method;
        _response = response;
    }

    public final String generate(String ns) throws Throwable {

        XmlStringWriter w = new XmlStringWriter();
        w.insertXmlHeader();
        w.push("soap:Envelope", new String[] { "xmlns:soap", URI_SOAP });
        {
            w.push("soap:Body");
            {
                // The method element declares ns as its default namespace, so argument elements
                // written inside it fall in that namespace.
                w.push(_method, new String[] { "xmlns", ns });
                {
                    doAddArguments(w);
                }
                w.pop();

            }
            w.pop();
        }
        w.pop();
        return w.document();
    }


    public XmlDoc.Element sendTo(SOAPDestination d) throws Throwable {
        XmlDoc.Element re = d.send(this);
        // The path is relative to the Envelope root returned by the destination.
        return re.element("Body/" + _response);
    }


    protected abstract void doAddArguments(XmlWriter w) throws Throwable;


}
