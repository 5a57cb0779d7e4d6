/*
 * Abstracts where a SOAP message is sent and returns the reply's root element.
 */
package arc.http.soap;

import arc.xml.XmlDoc;

public interface SOAPDestination {

    public XmlDoc.Element send(SOAPMessage msg) throws Throwable;
}
