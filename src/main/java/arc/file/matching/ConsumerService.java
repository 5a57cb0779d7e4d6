/*
 * Holds a consume specification: a service name, its argument string and optional Addition rules.
 * Each Addition places a value into an XML document at the element found by its xpath. The value
 * goes in as a new child element, as that element's text, or as parsed XML children.
 */
package arc.file.matching;

import arc.xml.XmlDoc;

import java.util.List;

/**
 * Encapsulates a "consume" specification for a construct.
 * 
 * 
 */
public class ConsumerService {

    public static class Addition {
        public enum As {
            ELEMENT, VALUE, XML
        };

        private String _key;
        private String _xpath;
        private String _name;
        private As _as;

        /**
         * When name is not null it overrides any name passed to applyTo.
         */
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
         * A null value and an xpath that selects nothing both return without change. Example: with
         * As.XML and the value <a><b/><c/></a>, elements b and c are added under the target, not a
         * itself. A parse failure is rethrown naming the variable and keeping the cause.
         */
        public void applyTo(XmlDoc.Element xe, String name, String value)
                throws Throwable {

            if (value == null) {
                return;
            }

            if (name() != null) {
                name = name();
            }

            XmlDoc.Element pe = xe.element(xpath());

            if (pe == null) {
                return;
            }

            switch (_as) {
            case ELEMENT:
                pe.add(new XmlDoc.Element(name, value));
                break;
            case VALUE:
                // VALUE replaces the target's text instead of adding a child.
                pe.setValue(value);
                break;
            case XML:
                XmlDoc.Element re;
                try {
                    XmlDoc d = new XmlDoc();
                    d.parse(value);
                    re = d.root();
                } catch (Throwable t) {
                    throw new Exception(
                            "FCP: failed to parse XML for variable: " + name
                                    + ": " + t.getMessage(), t);
                }
                pe.addAll(re.elements());
                break;
            }
        }

        /**
         * In this variant, ELEMENT adds ve.copy() under the chosen name instead of renaming ve in
         * place, and VALUE stores ve.toString() as the target's text.
         */
        public void applyTo(XmlDoc.Element xe, String name, XmlDoc.Element ve)
                throws Throwable {
            if (ve == null) {
                return;
            }
            if (name() != null) {
                name = name();
            }
            XmlDoc.Element pe = xe.element(xpath());
            if (pe == null) {
                return;
            }
            switch (_as) {
            case ELEMENT:
                XmlDoc.Element vee = ve.copy();
                vee.setName(name);
                pe.add(vee);
                break;
            case VALUE:
                pe.setValue(ve.toString());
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
     * False for both a null and an empty list, so a caller can check this before iterating
     * additions(), which may return null.
     */
    public boolean haveAdditions() {
        if (_as == null || _as.isEmpty()) {
            return false;
        }
        return true;
    }

    public List<Addition> additions() {
        return _as;
    }

}
