package arc.http.soap;

import arc.xml.XmlWriter;

import java.util.Map;
import java.util.TreeMap;

/**
 * SOAP message whose arguments are simple name/value string elements.
 */
public class SimpleSOAPMessage extends SOAPMessage {

    /*
     * parent of the arguments.
     */
    private String _argParent;
    /*
     * the arguments.
     */
    private Map<String, String> _args = null;


    public SimpleSOAPMessage(String method, String response) {

        super(method, response);
    }

    /**
     * Set the parent of the arguments. If null (the default) is set, then the
     * arguments are not wrapped in any parent context.
     * 
     * @param parent
     */
    public void setArgsParent(String parent) {

        _argParent = parent;
    }


    /**
     * Add the soap argument
     * 
     * @param name
     * @param value
     */
    public void set(String name, String value) {

        if (_args == null) {
            // A TreeMap keeps arguments sorted by name and lets a repeated name replace the
            // earlier value.
            _args = new TreeMap<String, String>();
        }
        _args.put(name, value);
    }


    @Override
    protected void doAddArguments(XmlWriter w) throws Throwable {

        // With no arguments set, the method element stays empty and no parent is written, even if
        // one is configured.
        if (_args == null) {
            return;
        }
        if (_argParent != null) {
            // The optional parent wraps all arguments; the push and the pop below must stay
            // paired.
            w.push(_argParent);
        }
        for (Map.Entry<String, String> me : _args.entrySet()) {
            w.add(me.getKey(), me.getValue());
        }
        if (_argParent != null) {
            w.pop();
        }
    }
}
