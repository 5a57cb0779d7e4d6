/*
 * Holds archive settings for a construct and writes most of them as an "archive" XML element
 * through writeArgs. The two filter lists start as null. The add methods create them lazily, while
 * the set methods replace them outright. writeArgs emits each value only when it is present,
 * except expand, which is always written. The depth limit and createNamespace are held here but
 * never written.
 */
package arc.file.matching;

import arc.utils.StringUtil;
import arc.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.List;

public class ArchiveAttributes {

    /**
     * Pairs a filter value with an optional type; a null type makes writeArgs write the element
     * with no type attribute.
     */
    public static class FilterEntry {
        private String _value;
        private String _type;

        public FilterEntry(String value, String type) {
            _value = value;
            _type = type;
        }

        public String value() {
            return _value;
        }

        public void setValue(String value) {
            _value = value;
        }

        public String type() {
            return _type;
        }

        public void setType(String type) {
            _type = type;
        }
    }

    /**
     * Starts at Integer.MAX_VALUE, which leaves depth effectively unlimited until a limit is set.
     */
    private int _maxPathDepth = Integer.MAX_VALUE;
    private boolean _expand = true;
    private boolean _inheritLicences;
    private String _namespace;
    private boolean _createNamespace;

    private List<FilterEntry> _expressions;
    private List<FilterEntry> _suffixes;

    private String _template;

    public int maxPathDepth() {
        return _maxPathDepth;
    }

    public void setMaxPathDepth(int max) {
        _maxPathDepth = max;
    }

    public boolean expand() {
        return _expand;
    }

    public void setExpand(boolean expand) {
        _expand = expand;
    }

    public String namespace() {
        return _namespace;
    }

    public void setNamespace(String namespace) {
        _namespace = namespace;
    }

    public boolean createNamespace() {
        return _createNamespace;
    }

    public void setCreateNamespace(boolean createNamespace) {
        _createNamespace = createNamespace;
    }

    /**
     * Returns null, not an empty list, until an expression is added or a list is set.
     */
    public List<FilterEntry> expressions() {
        return _expressions;
    }

    /**
     * Null filters are ignored, and the list is created on first use; a list installed by
     * setExpressions is appended to directly.
     */
    public void addExpression(FilterEntry filter) {
        if (filter == null) {
            return;
        }
        if (_expressions == null) {
            _expressions = new ArrayList<FilterEntry>();
        }
        _expressions.add(filter);
    }

    /**
     * Replaces the whole list, discarding filters added earlier; passing null clears it.
     */
    public void setExpressions(List<FilterEntry> expressions) {
        _expressions = expressions;
    }

    public List<FilterEntry> suffixes() {
        return _suffixes;
    }

    public void addSuffix(FilterEntry filter) {
        if (filter == null) {
            return;
        }
        if (_suffixes == null) {
            _suffixes = new ArrayList<FilterEntry>();
        }
        _suffixes.add(filter);
    }

    public void setTemplate(String template) {
        _template = template;
    }

    public String template() {
        return _template;
    }

    public void setInheritLicences(boolean inherit) {
        _inheritLicences = inherit;
    }

    public boolean inheritLicences() {
        return _inheritLicences;
    }

    public void setSuffixes(List<FilterEntry> suffixes) {
        _suffixes = suffixes;
    }

    /**
     * Writes one nested archive element, so push and pop must stay paired around any values added
     * here. Suffix filters come before expression filters, each in list order, and the template is
     * skipped when it has no value.
     */
    public void writeArgs(XmlStringWriter w) throws Throwable {

        w.push("archive");
        w.add("expand", expand());
        if (namespace() != null) {
            w.add("namespace", namespace());
        }
        if (suffixes() != null) {
            for (FilterEntry f : suffixes()) {
                // Attributes are passed as a name/value array holding "type" and the filter's
                // type, or as null when the filter has no type.
                w.add("filter-suffix", f.type() != null ? new String[]{"type", f.type()} : null, f.value());
            }
        }
        if (expressions() != null) {
            for (FilterEntry f : expressions()) {
                w.add("filter-expression", f.type() != null ? new String[]{"type", f.type()} : null, f.value());
            }
        }
        if (StringUtil.hasValue(template())) {
            w.add("template", template());
        }
        // inherit-licences is written only when true, so a reader must treat its absence as false.
        if (inheritLicences()) {
            w.add("inherit-licences", inheritLicences());
        }
        w.pop();
    }
}
