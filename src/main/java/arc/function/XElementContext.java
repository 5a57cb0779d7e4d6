/*
 * Keeps a per-thread current XML element so code can reach it without having it passed along; set
 * returns the previous context so callers can restore it after a nested use.
 */
package arc.function;

import arc.xml.XmlDoc;

public class XElementContext {

    public static ThreadLocal<XElementContext> CONTEXT = new ThreadLocal<XElementContext>();
    
    private XmlDoc.Element _el;

    public XElementContext(XmlDoc.Element el){
        _el = el;
    }
    
    public XmlDoc.Element element(){
        return _el;
    }

    public static XElementContext context(){
        return CONTEXT.get();
    }
    
    public static XElementContext set(XElementContext xc){
        XElementContext pc = CONTEXT.get();
        CONTEXT.set(xc);
        return pc;
    }
    
    /**
     * Stores null rather than removing the entry, so context() returns null afterwards.
     */
    public static void clear(){
        CONTEXT.set(null);
    }
}
