/*
 * Holds named parameters as strings in a lazily created map and converts them on demand to
 * boolean, int, long or double. Each typed getter has two forms. Without a default it throws
 * ExParameterNotFound when the value is null, and with one it returns the default. In both forms,
 * unparsable text becomes ExInvalidParameterValue carrying the parser's message. A set built with
 * no map stays empty until put or putAll creates one.
 */
package arc.parameter;

import arc.dtype.BooleanType;
import arc.dtype.DoubleType;
import arc.dtype.IntegerType;
import arc.dtype.LongType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ParameterSet {

    /**
     * Null until a map is supplied or the first put, and readers treat null as empty; a map given
     * to the constructor is held directly, so outside changes show through.
     */
    private Map<String, String> _ps;

    public ParameterSet() {
    }

    public ParameterSet(Map<String, String> params) {
        _ps = params;
    }

    /**
     * A null collection leaves the set empty; duplicate names keep the last value seen.
     */
    public ParameterSet(Collection<ParameterValue> pvs) {
        if (pvs != null) {
            _ps = new HashMap<String, String>();

            for (ParameterValue pv : pvs) {
                _ps.put(pv.name(), pv.value());
            }
        }
    }

    /**
     * True when at least one name is stored, even a name mapped to null.
     */
    public boolean hasValues() {
        if (size() > 0) {
            return true;
        }
        return false;
    }

    public int size() {
        if (_ps == null) {
            return 0;
        }
        return _ps.size();
    }

    /**
     * Returns null rather than an empty set when no map exists, so callers must check.
     */
    public Set<String> names() {
        if (_ps == null) {
            return null;
        }
        return _ps.keySet();
    }

    /**
     * Stores value.toString(), e.g. put("n", 5) stores "5"; a null value keeps the key present,
     * but value() then reads it as absent.
     */
    public void put(String name, Object value) {
        if (_ps == null) {
            _ps = new HashMap<String, String>();
        }
        if (value == null) {
            _ps.put(name, null);
        } else {
            _ps.put(name, value.toString());
        }
    }

    /**
     * Merges into the existing map, overwriting values for names already present.
     */
    public void putAll(Map<String,String> params) {
        if (_ps==null) {
            _ps = new HashMap<String,String>();
        }
        _ps.putAll(params);
    }
    
    /**
     * Null means no map, no such name, or a name stored with null.
     */
    public String value(String name) {
        if (_ps == null) {
            return null;
        }
        return _ps.get(name);
    }

    public String stringValue(String name, String defaultValue) {
        String v = value(name);
        if (v == null) {
            return defaultValue;
        }
        return v;
    }

    public boolean booleanValue(String name) throws Throwable {
        String v = value(name);
        if (v == null) {
            throw new ExParameterNotFound(name);
        }
        try {
            return BooleanType.booleanValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    /**
     * The default applies only when the value is absent; present but unparsable text still throws.
     */
    public boolean booleanValue(String name, boolean defaultValue) throws Throwable {
        String v = value(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return BooleanType.booleanValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public int intValue(String name) throws Throwable {
        String v = value(name);
        if (v == null) {
            throw new ExParameterNotFound(name);
        }
        try {
            return IntegerType.intValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public int intValue(String name, int defaultValue) throws Throwable {
        String v = value(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return IntegerType.intValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public long longValue(String name) throws Throwable {
        String v = value(name);
        if (v == null) {
            throw new ExParameterNotFound(name);
        }
        try {
            return LongType.longValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public long longValue(String name, long defaultValue) throws Throwable {
        String v = value(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return LongType.longValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public double doubleValue(String name) throws Throwable {
        String v = value(name);
        if (v == null) {
            throw new ExParameterNotFound(name);
        }
        try {
            return DoubleType.doubleValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }

    public double doubleValue(String name, double defaultValue) throws Throwable {
        String v = value(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return DoubleType.doubleValue(v);
        } catch (Throwable t) {
            throw new ExInvalidParameterValue(name, v, t.getMessage());
        }
    }
    
    /**
     * Returns the held map itself, or null; ParameterContext.duplicate passes it to a new set, so
     * both share one map.
     */
    public Map<String,String> entries() {
        return _ps;
    }
    
}
