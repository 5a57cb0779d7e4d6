/*
 * Wraps each printed line in a line element so that arbitrary text can be embedded in an XML
 * document.
 */
package arc.xml;

import arc.exception.ThrowableUtil;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A class for including unsafe characters in an XML document.
*/
public class XmlEnclosedPrintStream extends PrintStream {

    public XmlEnclosedPrintStream(OutputStream os) {
        super(os);
    }


    public void println(String s) {
        super.print("<line>");
        try {
            // The string goes through XmlSafe.safeValue; any Throwable it raises is rethrown
            // unchecked because println declares no checked exceptions.
            super.print(XmlSafe.safeValue(s));
        } catch (Throwable t) {
            ThrowableUtil.rethrowAsUnchecked(t);
        }
        super.println("</line>");
    }


    public void println(XmlDoc.Element xe) {
        super.print("<line>");
        // The element is written as its XML text, not escaped again.
        super.print(xe.toString(false));
        super.println("</line>");
    }

}
