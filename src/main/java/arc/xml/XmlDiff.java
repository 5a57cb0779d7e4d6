/*
 * Compares two XmlDoc elements and returns ADD, REMOVE and MODIFY records, each with a path, the
 * old and new values, and a context object supplied by the caller. The public entry calls a
 * private recursive method that passes one list through every call. The `add` helper creates that
 * list only when the first difference appears, so a result of null means nothing differed.
 * Attributes are paired by qualified name. Child elements are paired with `elementMatching`, and
 * each pair is then compared recursively. `union` merges two result lists and drops entries that
 * `Difference.equals` finds already present.
 */
package arc.xml;

import arc.utils.ObjectUtil;
import arc.xml.XmlDoc.Attribute;
import arc.xml.XmlDoc.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlDiff {

    /**
     * One reported change. All fields are set only in the constructors and there are no setters.
     */
    public static class Difference {

        public static enum Type {
            ADD, REMOVE, MODIFY
        }

        // The old value or null if the type is ADD
        private String _oldValue;

        // The new value if the type is ADD or modify
        private String _newValue;
        private Type _type;
        private String _path;
        private Object _ctx;

        /**
         * For ADD the value becomes the new value, and for REMOVE it becomes the old value. For
         * MODIFY neither field is assigned, so both stay null; the five-argument constructor is
         * the one that carries both values.
         */
        public Difference(Type type, String xpath, String value, Object ctx) {
            _type = type;
            _path = xpath;
            switch (type) {
                case ADD:
                    _oldValue = null;
                    _newValue = value;
                    break;
                case REMOVE:
                    _oldValue = value;
                    _newValue = null;
                    break;
                default:
                    break;
            }
            _ctx = ctx;
        }

        public Difference(Type type, String xpath, String oldValue, String newValue, Object ctx) {
            _type = type;
            _path = xpath;
            _oldValue = oldValue;
            _newValue = newValue;
            _ctx = ctx;
        }

        public Type type() {
            return _type;
        }

        public String path() {
            return _path;
        }

        public String oldValue() {
            return _oldValue;
        }

        public String newValue() {
            return _newValue;
        }

        public Object context() {
            return _ctx;
        }

        /**
         * The context is not compared, so the same change found under two different contexts
         * counts as equal, which is what lets `union` drop it. Values are compared with
         * `ObjectUtil.equals` because one side is null for ADD and REMOVE.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Difference) {
                Difference od = (Difference) o;
                if (!this.type().equals(od.type())) {
                    return false;
                }
                if (!this.path().equals(od.path())) {
                    return false;
                }
                if (!ObjectUtil.equals(this.oldValue(), od.oldValue())) {
                    return false;
                }
                if (!ObjectUtil.equals(this.newValue(), od.newValue())) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the property paths to compare all of the properties of the elements.
     * 
     * The differences are evaluated in two passes. The first pass iterates over a's set of
     * properties checking for remove's/update's and then iterates over b's property set for adds.
     * The second pass recurses into a's child elements and compares to b's set.
     *
     * @param a   Element A
     * @param b   Element B
     * @param ctx context attached to each difference
     */
    public static List<Difference> differences(Element a, Element b, Object ctx) {
        // Do the two pass difference
        return differences(a, b, null, ctx);
    }

    /**
     * Callers must assign the returned list back, because the first call on a null list returns a
     * new one.
     */
    private static List<Difference> add(List<Difference> diffs, Difference d) {
        if (diffs == null)
            diffs = new ArrayList<Difference>();

        diffs.add(d);

        return diffs;
    }

    /**
     * A null `a` or `b` yields null attribute and element lists, so everything on the other side
     * is reported as a plain ADD or REMOVE.
     */
    private static List<Difference> differences(Element a, Element b, List<Difference> diffs,
            Object ctx) {

        // First we will do the attributes
        List<Attribute> aas = a == null ? null : a.attributes();
        List<Attribute> bas = b == null ? null : b.attributes();
        if (aas == null) {
            if (bas != null) {
                for (Attribute ba : bas) {
                    diffs = add(diffs,
                            new Difference(Difference.Type.ADD, ba.path(), ba.value(), ctx));
                }
            }
        } else if (bas == null) {
            for (Attribute aa : aas) {
                diffs = add(diffs,
                        new Difference(Difference.Type.REMOVE, aa.path(), aa.value(), ctx));
            }
        } else {
            // Check for modifies and removes
            for (Attribute aa : aas) {
                // Each attribute of `a` scans `b`'s attributes for the first one with the same
                // qname. A differing value gives MODIFY, recorded at `a`'s path. No match at all
                // gives REMOVE.
                boolean found = false;
                for (Attribute ba : bas) {
                    if (!aa.qname().equals(ba.qname())) {
                        continue;
                    }
                    if (!aa.value().equals(ba.value())) {
                        diffs = add(diffs, new Difference(Difference.Type.MODIFY, aa.path(),
                                aa.value(), ba.value(), ctx));
                    }
                    found = true;
                    break;
                }
                if (!found) {
                    diffs = add(diffs,
                            new Difference(Difference.Type.REMOVE, aa.path(), aa.value(), ctx));
                }
            }
            // Check for addes
            for (Attribute ba : bas) {
                // The reverse scan only checks whether the qname exists in `a`. Value changes were
                // already reported by the first loop, so they are not reported twice.
                boolean found = false;
                for (Attribute aa : aas) {
                    if (aa.qname().equals(ba.qname())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    diffs = add(diffs, new Difference(Difference.Type.ADD, ba.path(), ba.value(), ctx));
                }
            }
        }

        List<Element> aes = a == null ? null : a.elements();
        List<Element> bes = b == null ? null : b.elements();

        // When one side has no child list, each child on the other side is reported once with its
        // own path and value. The code does not recurse into those children's attributes or
        // descendants.
        if (aes == null) {
            if (bes != null) {
                for (Element be : bes) {
                    diffs = add(diffs,
                            new Difference(Difference.Type.ADD, be.path(), be.value(), ctx));
                }
            }
        } else if (bes == null) {
            for (Element ae : aes) {
                diffs = add(diffs,
                        new Difference(Difference.Type.REMOVE, ae.path(), ae.value(), ctx));
            }
        } else {
            // We are going to do a room matching run over the elements
            for (Element ae : aes) {
                // The comparison here is shallow: the paired children are checked only by text
                // value, and recursion happens in the third loop below.
                Element be = b.elementMatching(ae);
                if (be == null) {
                    diffs = add(diffs,
                            new Difference(Difference.Type.REMOVE, ae.path(), ae.value(), ctx));
                    continue;
                }
                if (!ObjectUtil.equals(ae.value(), be.value())) {
                    diffs = add(diffs, new Difference(Difference.Type.MODIFY, ae.path(), ae.value(),
                            be.value(), ctx));
                }
            }
            // Check for added matches
            for (Element be : bes) {
                // Children of `b` that have no partner in `a` are new.
                Element ae = a.elementMatching(be);
                if (ae == null) {
                    diffs = add(diffs,
                            new Difference(Difference.Type.ADD, be.path(), be.value(), ctx));
                }
            }
            // The room matching only works for the first match
            Map<String, Integer> nbs = new HashMap<String, Integer>();
            for (Element ae : aes) {
                Integer nb = nbs.get(ae.qname());
                if (nb == null) {
                    nb = 0;
                }

                Element be = b.elementMatching(ae, nb);
                if (be == null) {
                    continue;
                }

                // Update the count
                nbs.put(ae.qname(), ++nb);

                // The recursion appends to the same list, so nested differences follow the
                // parent's entries in document order.
                diffs = differences(ae, be, diffs, ctx);
            }
        }

        return diffs;
    }

    /**
     * If either argument is null, the other list is returned itself rather than a new list.
     * Otherwise the result holds all of `a`, including any duplicates inside it, followed by each
     * entry of `b` not already present. `contains` is a linear scan, so the cost grows with the
     * product of the list sizes.
     */
    public static List<Difference> union(List<Difference> a, List<Difference> b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            List<Difference> c = new ArrayList<Difference>();
            c.addAll(a);
            for (Difference d : b) {
                if (!c.contains(d)) {
                    c.add(d);
                }
            }
            return c;
        }
    }
}
