/*
 * Maps symbolic names to optional ranges of comparable values, so a name can stand for an
 * interval. Each Value holds a name, an optional description and an optional SymbolicRangeDefn,
 * and lookups scan the list in order, so the first matching entry wins. save writes one symbol
 * element per value, holding value, description and a range with min and max bounds. restoreFrom
 * reads the same layout back, parsing each bound with the supplied DataType.
 */
package arc.dtype;

import arc.utils.ListUtil;
import arc.utils.ObjectUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class SymbolicValues<T extends Comparable<T>> {

    /**
     * An unnamed range used only for storage; Value.range gives it a name when it is handed out.
     */
    public static class SymbolicRangeDefn<T extends Comparable<T>> extends Range<T> {

        public SymbolicRangeDefn(T min, boolean incMin, T max, boolean incMax) {
            super(null, min, incMin, max, incMax);
        }

        public void save(XmlWriter w) throws Throwable {

            T min = min();
            T max = max();

            // A null bound is omitted, which restoreFrom reads back as an open side.
            if (min != null) {
                w.add("min", new String[] { "inc", String.valueOf(incMin()) }, min);
            }
            if (max != null) {
                w.add("max", new String[] { "inc", String.valueOf(incMax()) }, max);
            }
        }

        /**
         * A bound that is present without an inc attribute is taken as inclusive; an absent bound
         * becomes null and exclusive. The cast of dt.value is unchecked, so dt must produce values
         * of type T.
         */
        public static <T extends Comparable<T>> SymbolicRangeDefn<T> restoreFrom(XmlDoc.Element re, DataType dt)
                throws Throwable {

            String mins = re.value("min");
            T min;
            boolean incMin;
            if (mins == null) {
                min = null;
                incMin = false;
            } else {
                min = (T) dt.value(mins);
                incMin = re.booleanValue("min/@inc", true);
            }

            String maxs = re.value("max");
            T max;
            boolean incMax;
            if (maxs == null) {
                max = null;
                incMax = false;
            } else {
                max = (T) dt.value(maxs);
                incMax = re.booleanValue("max/@inc", true);
            }

            return new SymbolicRangeDefn<T>(min, incMin, max, incMax);
        }
    }

    public static class Value<T extends Comparable<T>> {

        public Value(String name, String description, SymbolicRangeDefn<T> range) {
            _value = name;
            _description = description;
            _range = range;
        }

        public boolean equals(Object v) {
            if (v instanceof Value) {
                return equals((Value<T>) v);
            } else {
                return false;
            }
        }

        public boolean equals(Value<T> v) {

            if (!(ObjectUtil.equals(_value, v._value)))
                return false;
            if (!(ObjectUtil.equals(_description, v._description)))
                return false;
            if (!(ObjectUtil.equals(_range, v._range)))
                return false;

            return true;
        }

        public String value() {
            return _value;
        }

        public String description() {
            return _description;
        }

        /**
         * Returns a new Range carrying the given name and this value's bounds, or null when no
         * range was defined.
         */
        public Range<T> range(String name) {
            if (_range == null) {
                return null;
            } else {
                return new Range<T>(name, _range.min(), _range.incMin(), _range.max(),
                        _range.incMax());
            }
        }

        /**
         * A value without a range never maps to anything.
         */
        public boolean mapsTo(T v) {

            if (_range == null)
                return false;

            if (_range.contains(v))
                return true;

            return false;
        }

        /**
         * The whole range must equal this value's range; an overlap is not enough.
         */
        public boolean mapsTo(Range<T> r) {

            if (_range == null)
                return false;

            if (_range.equals(r))
                return true;

            return false;
        }

        public void save(XmlWriter w) throws Throwable {

            w.add("value", _value);
            if (_description != null) {
                w.add("description", _description);
            }
            if (_range != null) {
                w.push("range");
                _range.save(w);
                w.pop();
            }
        }

        private String _value;

        private String _description;

        private SymbolicRangeDefn<T> _range;
    }

    public SymbolicValues(Value<T>... vs) {
        this(ListUtil.list(vs));
    }

    public SymbolicValues(List<Value<T>> values) {
        _values = values;
    }

    public boolean equals(SymbolicValues<T> o) {

        return ListUtil.equals(_values, o._values);
    }

    public boolean matches(String v) {

        for (Value<T> vv : _values) {
            if (vv.value().equals(v)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the named Range for a known symbol, the symbol string itself if that symbol has no
     * range, or null if the symbol is unknown.
     */
    public Object value(String symbol) {

        for (Value<T> vv : _values) {
            if (vv.value().equals(symbol)) {
                Object o = vv.range(symbol);
                if (o == null) {
                    return symbol;
                } else {
                    return o;
                }
            }
        }

        return null;
    }

    public void save(XmlWriter w) throws Throwable {

        for (Value<T> vv : _values) {
            w.push("symbol");
            vv.save(w);
            w.pop();
        }
    }

    /**
     * Returns null when the element is absent or yields no symbol list.
     */
    public static <T extends Comparable<T>> SymbolicValues<T> restoreFrom(XmlDoc.Element re, DataType dt)
            throws Throwable {

        if (re == null) {
            return null;
        }

        List<XmlDoc.Element> ses = re.elements("symbol");
        if (ses == null) {
            return null;
        }

        List<Value<T>> vals = new ArrayList<Value<T>>(ses.size());
        for (XmlDoc.Element se : ses) {
            String v = se.value("value");
            String d = se.value("description");
            XmlDoc.Element rre = se.element("range");
            SymbolicRangeDefn<T> r;
            if (rre == null) {
                r = null;
            } else {
                r = SymbolicRangeDefn.restoreFrom(rre, dt);
            }
            vals.add(new Value<T>(v, d, r));
        }

        return new SymbolicValues<T>(vals);
    }

    public List<String> symbolicValues() {

        List<String> names = new ArrayList<String>(_values.size());

        for (Value<T> vv : _values) {
            names.add(vv.value());
        }

        return names;
    }

    /**
     * With overlapping ranges the earliest entry wins: for ranges 0..10 then 5..20, the value 7
     * maps to the first name.
     */
    public String symbolicValue(T v) {
        for (Value<T> vv : _values) {
            if (vv.mapsTo(v)) {
                return vv.value();
            }
        }
        return null;
    }

    public String symbolicValue(Range<T> v) {
        for (Value<T> vv : _values) {
            if (vv.mapsTo(v)) {
                return vv.value();
            }
        }
        return null;
    }

    /**
     * Null-safe comparison: two nulls are equal, and one null against a non-null is not.
     */
    public static <T extends Comparable<T>> boolean equals(SymbolicValues<T> a, SymbolicValues<T> b) {

        if (a == null) {
            if (b == null) {
                return true;
            } else {
                return false;
            }
        } else if (b == null) {
            return false;
        }

        return a.equals(b);
    }

    private List<Value<T>> _values;
}
