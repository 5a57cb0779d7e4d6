package arc.parameter;

import arc.dtype.DataType;
import arc.utils.ListUtil;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ParameterSetDefinition {
    /**
     * Stays null until the first add; order of addition is kept.
     */
    private List<ParameterDefinition> _defns = null;

    public Collection<ParameterDefinition> definitions() {
        return _defns;
    }

    public boolean defined(String name) {
        if (definition(name) == null) {
            return false;
        }
        return true;
    }

    /**
     * Linear search; with duplicate names the first added definition wins.
     */
    public ParameterDefinition definition(String name) {
        if (_defns == null) {
            return null;
        }
        for (ParameterDefinition pd : _defns) {
            if (pd.name().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    /**
     * Validates parameter set with respect to parameter definitions.
     * Checks that there are no unexpected parameters, and that all
     * mandatory parameters are present.
     * 
     * If the parameter definition set is null, one can have an empty
     * parameter set, but nothing else.
     *
     * @param psd Parameter set definition, the definition used to validate the parameterSet
     * @param ps  Parameter set, the set of parameters to be validated
     * @throws Throwable If an exception occurs.
     */
    public static void validate(ParameterSetDefinition psd, ParameterSet ps)
            throws Throwable {
        // Without a definition only a null or empty set passes; the first name found is reported.
        if (psd == null) {
            if (ps != null && ps.size() > 0) {
                throw new ExUnexpectedParameter(ps.names().iterator().next());
            }
        } else {
            psd.validate(ps);
        }
    }

    /**
     * Validates parameter set with respect to parameter definitions.
     * Checks that there are no unexpected parameters, and that all
     * mandatory parameters are present.
     * 
     * If there are no parameter definitions, any parameter is invalid.
     * 
     * @param ps Parmeter set.
     * @throws Throwable If an exception occurs.
     */
    public void validate(ParameterSet ps) throws Throwable {
        // A set with no map is treated like a null set.
        Set<String> names = ps == null ? null : ps.names();
        if (names == null) {
            // No definitions and no values is valid.
            if (ListUtil.isEmpty(_defns)) {
                return;
            }
            for (ParameterDefinition pd : _defns) {
                // With no values, any mandatory definition fails.
                if (pd.minOccurs() > 0) {
                    throw new ExParameterNotFound(pd.name());
                }
            }
        } else {
            if (ListUtil.isEmpty(_defns)) {
                // Values were given but nothing is defined, so the first name is unexpected.
                throw new ExUnexpectedParameter(names.iterator().next());
            }
            // Check mandatory parameters
            for (ParameterDefinition pd : _defns) {
                // A mandatory parameter stored with a null value counts as missing.
                if (pd.minOccurs() > 0 && ps.value(pd.name()) == null) {
                    throw new ExParameterNotFound(pd.name());
                }
            }
            // Check defined parameters
            for (String name : names) {
                String value = ps.value(name);
                boolean found = false;
                for (ParameterDefinition pd : _defns) {
                    if (pd.name().equals(name)) {
                        // The value is checked against the type of the first definition with the
                        // same name.
                        if (!pd.type().valid(value)) {
                            throw new ExInvalidParameterValue(pd.name(), value,
                                    pd.type().validDefinition());
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Every supplied name must have a definition; extra names are rejected.
                    throw new ExUnexpectedParameter(name);
                }
            }
        }
    }

    /**
     * Returns null, not an empty collection, when no value matches; matches keep their input
     * order.
     */
    public Collection<Object> valuesFor(String name, Collection<ParameterValue> values) {
        Collection<Object> matchingValues = null;

        Iterator<ParameterValue> iterator = values.iterator();

        while (iterator.hasNext()) {
            ParameterValue parameterVal = iterator.next();

            if (parameterVal.name().equals(name)) {
                if (matchingValues == null) {
                    matchingValues = new Vector<Object>();
                }

                matchingValues.add(parameterVal.value());
            }
        }

        return matchingValues;
    }

    /**
     * Same lookup as definition(), returning the first match.
     */
    public ParameterDefinition definitionFor(String name) {
        if (_defns == null) {
            return null;
        }
        Iterator<ParameterDefinition> definitionIt = _defns.iterator();

        while (definitionIt.hasNext()) {
            ParameterDefinition defn = definitionIt.next();

            if (defn.name().equals(name)) {
                return defn;
            }
        }

        return null;
    }

    public void add(String name, DataType type, String desc, boolean mandatory) {
        add(new ParameterDefinition(name, type, desc, mandatory));
    }

    public void add(ParameterDefinition defn) {
        if (_defns == null) {
            _defns = new ArrayList<ParameterDefinition>();
        }
        _defns.add(defn);
    }

    public void describe(XmlWriter w) throws Throwable {
        if (_defns != null) {
            Iterator<ParameterDefinition> defnIt = _defns.iterator();

            while (defnIt.hasNext()) {
                ParameterDefinition definition = defnIt.next();
                definition.describe(w);
            }
        }
    }

    public void describeWithValues(ParameterSet ps, XmlWriter w) throws Throwable {
    	// A value stored as null would fail when its text is written here.
    	if (ps!=null && ps.size()!=0) {
            for (String name : ps.names()) {
                Object value = ps.value(name);
                ParameterDefinition defn = definition(name);

                // Parameters without a definition are written with no type attribute.
                if (defn == null) {
                    // We don't have a definition, so no type information
                    w.add("parameter", new String[]{"name", name}, value.toString());
                } else {
                    w.add("parameter", new String[]{"name", name, "type", defn.type().typeName()}, value.toString());
                }
            }
        }
    }
    
    /**
     * computes the union of a and b
     * 
     * @return a ParameterSetDefinition that is the UNION of a and b (either may be null)
     */
    public static ParameterSetDefinition union(ParameterSetDefinition a, ParameterSetDefinition b) {

        // A null argument yields the other argument itself, not a copy.
        if (a == null)
            return b;
        if (b == null)
            return a;

        ParameterSetDefinition pds = new ParameterSetDefinition();

        List<ParameterDefinition> as = a._defns == null ? new ArrayList<ParameterDefinition>() : a._defns;

        List<ParameterDefinition> bs = b._defns == null ? new ArrayList<ParameterDefinition>() : b._defns;

        // Definitions from a come first; a name already taken from a keeps a's definition, for
        // example a{x:int} and b{x:string} give x:int.
        for (ParameterDefinition pd : as) {
            if (!pds.defined(pd.name())) {
                pds.add(pd);
            }
        }

        for (ParameterDefinition pd : bs) {
            if (!pds.defined(pd.name())) {
                pds.add(pd);
            }
        }

        return pds;

    }

    /**
     * Returns null when either side is null or the two define different names, so the result is
     * non-null only for equal name sets.
     */
    public static ParameterSetDefinition intersection(ParameterSetDefinition a, ParameterSetDefinition b) {

        if (a == null)
            return null;
        if (b == null)
            return null;

        ParameterSetDefinition pds = new ParameterSetDefinition();

        List<ParameterDefinition> as = a._defns == null ? new ArrayList<ParameterDefinition>() : a._defns;

        List<ParameterDefinition> bs = b._defns == null ? new ArrayList<ParameterDefinition>() : b._defns;

        for (ParameterDefinition pd : as) {
            // Any name in a missing from b makes the intersection null rather than dropping that
            // name.
            if (!b.defined(pd.name())) return null;
            if (!pds.defined(pd.name())) {
                pds.add(pd);
            }
        }

        for (ParameterDefinition pd : bs) {
            // Names from b were all added already from a, so this loop only checks that none is
            // missing from a.
            if (!a.defined(pd.name())) return null;
            if (!pds.defined(pd.name())) {
                pds.add(pd);
            }
        }

        return pds;

    }


}
