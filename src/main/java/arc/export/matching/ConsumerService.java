/*
 * Names a service to call on consumption, its argument string and a list of additions that insert
 * values into an XML element. Each Addition locates a parent element by xpath and then adds a
 * child, sets the parent's value, or merges parsed XML, as its As mode says.
 */
package arc.export.matching;

import arc.xml.XmlDoc;

import java.util.List;

public class ConsumerService {

    public static class Addition {

        public static enum As {
            ELEMENT, VALUE, XML
        }

        private String _key;

        private String _xpath;

        private String _name;

        private As _as;

        public Addition(String key, String xpath, String name, As as) {

            _key = key;
            _xpath = xpath;
            _name = name;
            _as = as;
        }

        public String key() {

            return _key;
        }

        public String xpath() {

            return _xpath;
        }

        public String name() {

            return _name;
        }

        public As as() {

            return _as;
        }

        /**
         * Returns quietly when the value is null or the xpath finds no parent. A configured name
         * overrides the name passed in. In XML mode the value is parsed as a document and only the
         * root's child elements are appended, so "<r><a/><b/></r>" adds a and b but not r; a parse
         * failure is rethrown with the variable name and the parser's message.
         */
        public void applyTo(XmlDoc.Element xe, String name, String value) throws Throwable {

            if(value == null) {
                return;
            }
            if(name() != null) {
                name = name();
            }
            XmlDoc.Element pe = xe.element(xpath());
            if(pe == null) {
                return;
            }
            switch(_as) {
            case ELEMENT:
                pe.add(new XmlDoc.Element(name, value));
                break;
            case VALUE:
                pe.setValue(value);
                break;
            case XML:
                XmlDoc.Element re;
                try {
                    XmlDoc d = new XmlDoc();
                    d.parse(value);
                    re = d.root();
                } catch(Throwable t) {
                    throw new Exception(
                            "FCP: failed to parse XML for variable: " + name + ": " + t.getMessage(), t);
                }
                pe.addAll(re.elements());
                break;
            default:
                break;
            }
        }

        /**
         * Element form of applyTo: ELEMENT adds a renamed ve.copy() rather than ve, VALUE stores
         * ve.toString() as the parent's value, and XML mode does nothing here.
         */
        public void applyTo(XmlDoc.Element xe, String name, XmlDoc.Element ve) throws Throwable {

            if(ve == null) {
                return;
            }
            if(name() != null) {
                name = name();
            }
            XmlDoc.Element pe = xe.element(xpath());
            if(pe == null) {
                return;
            }
            switch(_as) {
            case ELEMENT:
                XmlDoc.Element vee = ve.copy();
                vee.setName(name);
                pe.add(vee);
                break;
            case VALUE:
                pe.setValue(ve.toString());
                break;
            default:
                break;
            }
        }

    }

    private String _svc;

    private String _args;

    private List<Addition> _as;

    public ConsumerService(String svc, String args, List<Addition> as) {

        _svc = svc;
        _args = args;
        _as = as;
    }

    public String service() {

        return _svc;
    }

    public String arguments() {

        return _args;
    }

    /**
     * False for both a null and an empty list, so callers need not check each case.
     */
    public boolean haveAdditions() {

        if(_as == null || _as.isEmpty()) {
            return false;
        }
        return true;
    }

    public List<Addition> additions() {

        return _as;
    }

}
