/*
 * Infers XmlDocDefinition schemas from a sample XmlDoc element. Each top-level element (the root,
 * or its children when `includeRoot` is false) becomes a definition element keyed by its
 * namespace-qualified name, so top-level elements with the same name merge into one.
 * `addAllSubNodes` walks the sample tree, creating child element and attribute definitions or
 * widening their types with `typeFor` and `commonType`, and sets occurrence bounds from counts.
 * `setUnsetTypes` then gives any untyped node a string type and turns large enumerations into
 * strings. Specification controls root inclusion, namespace prefixes and the enumeration limit.
 */
package arc.xml;

import arc.dtype.BooleanType;
import arc.dtype.DataType;
import arc.dtype.DateType;
import arc.dtype.DoubleType;
import arc.dtype.EnumerationType;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.dtype.StringType;
import arc.dtype.XmlDocType;
import arc.utils.DateUtil;
import arc.utils.NumberUtil;
import arc.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlDocDefinitionAutoGen {

    /**
     * By default the root is included, namespace prefixes are stripped from child names, "_" is
     * the join character and the enumeration limit is 10.
     */
    public static class Specification {
        public static final Specification DEFAULT = new Specification();

        public boolean includeRoot;
        public boolean includeNamespaces;
        /**
         * Used only when `includeNamespaces` is true, to join the prefix and local name: "xs:foo"
         * becomes "xs_foo".
         */
        public String namespaceJoinCharacter;

        // A property with more enumeration values than this may be treated as a string
        public int maxNumberOfEnumerations = 10;

        public Specification() {
            this.includeRoot = true;
            this.includeNamespaces = false;
            this.namespaceJoinCharacter = "_";
        }
    }

    /*
     * Infers multiple definitions from an XML Element. If the root element is the primary one,
     * there will only be one. If the root element is an artifical container element, then there
     * will be more than one. This method follows the include Root in the specification.
     */

    public static List<XmlDocDefinition> inferDefinitionsFrom(XmlDoc.Element e, String namespace,
            Specification spec) throws Throwable {
        // Keyed by qualified top-level name, so repeated top-level names feed the same definition
        // element.
        Map<String, XmlDocDefinition.Element> mes = new HashMap<String, XmlDocDefinition.Element>();
        if (spec.includeRoot) {
            generateDefinitionFor(mes, namespace, e, spec);
        } else if (e.hasSubElements()) {
            for (XmlDoc.Element se : e.elements()) {
                generateDefinitionFor(mes, namespace, se, spec);
            }
        }
        // Returns null rather than an empty list, for example when `includeRoot` is false and the
        // element has no children.
        if (mes.size() == 0)
            return null;

        List<XmlDocDefinition> ds = new ArrayList<XmlDocDefinition>(mes.size());
        for (XmlDocDefinition.Element de : mes.values()) {
            XmlDocDefinition dd = new XmlDocDefinition(de);
            ds.add(dd);
        }
        return ds;
    }

    /**
     * A namespace "ns" and an element named "a" give "ns:a". This uses the raw element name, not
     * `conformNodeName`.
     */
    private static String nameFor(String namespace, XmlDoc.Element e, Specification spec) {
        if (namespace == null)
            return e.name();
        return namespace + ":" + e.name();
    }

    private static void generateDefinitionFor(Map<String, XmlDocDefinition.Element> mes,
            String namespace, XmlDoc.Element e, Specification spec) throws Throwable {
        String qname = nameFor(namespace, e, spec);
        XmlDocDefinition.Element de = mes.get(qname);
        if (de == null) {
            // A new top-level definition is a document type with the description "root node" and
            // occurs exactly once.
            de = new XmlDocDefinition.Element(qname, XmlDocType.DEFAULT, "root node", 1, 1);
            mes.put(qname, de);
        }
        // Types are settled only after every sub-node has been merged in, because the enumeration
        // check counts occurrences over the whole sample element.
        addAllSubNodes(e, de, spec);
        setUnsetTypes(e, de, spec);
    }

    /**
     * Recurses through the definition tree, always counting against the same top-level sample
     * element `e`. An enumeration turns into a string only if it has more values than
     * `maxNumberOfEnumerations` and its value count equals the number of matching nodes. For
     * example, with the default limit of 10, an enumeration with 11 values and `e.count` returning
     * 11 becomes a string, while one with 11 values across 20 nodes stays an enumeration.
     */
    private static void setUnsetTypes(XmlDoc.Element e, XmlDocDefinition.Element de, Specification spec)
            throws Throwable {
        List<XmlDocDefinition.Element> sdes = de.elements();
        if (sdes != null) {
            for (XmlDocDefinition.Element sde : sdes) {
                if (sde.type() == null)
                    sde.setType(StringType.DEFAULT);
                if (sde.type() instanceof EnumerationType) {
                    EnumerationType et = (EnumerationType) sde.type();
                    EnumerationType.Value[] vs = et.values();
                    if (vs != null && vs.length > spec.maxNumberOfEnumerations) {
                        // Lets replace this one with a string
                        String xp = sde.xpath();
                        // Drops the text up to and including the first slash, so "a/b/c" is
                        // counted as "b/c" within `e`.
                        int idx = xp.indexOf('/');
                        if (idx != -1)
                            xp = xp.substring(idx + 1);
                        int nb = e.count(xp);
                        if (vs.length == nb) {
                            sde.setType(StringType.DEFAULT);
                        }
                    }
                }
                List<XmlDocDefinition.Attribute> das = sde.attributes();
                if (das != null) {
                    for (XmlDocDefinition.Attribute da : das) {
                        if (da.type() == null)
                            da.setType(StringType.DEFAULT);
                        if (da.type() instanceof EnumerationType) {
                            EnumerationType et = (EnumerationType) da.type();
                            EnumerationType.Value[] vs = et.values();
                            if (vs != null && vs.length > spec.maxNumberOfEnumerations) {
                                // Lets replace this one with a string
                                String xp = da.xpath();
                                // The same trimming is applied to the attribute's path before
                                // counting.
                                int idx = xp.indexOf('/');
                                if (idx != -1)
                                    xp = xp.substring(idx + 1);
                                int nb = e.count(xp);
                                if (vs.length == nb) {
                                    da.setType(StringType.DEFAULT);
                                }
                            }
                        }
                    }
                }
                // Goes depth first into this child's own children.
                setUnsetTypes(e, sde, spec);
            }
        }
    }

    /**
     * Runs once per sample parent instance, with fresh count maps each time. `occ` counts every
     * occurrence of a child name. `card` counts only non-empty occurrences, keyed by element name
     * or by "element@attribute". Bounds are only ever widened (min to 0, max to unbounded), so
     * later instances can loosen what earlier ones set but never tighten it.
     */
    private static void addAllSubNodes(XmlDoc.Element e, XmlDocDefinition.Element de, Specification spec) {
        List<XmlDoc.Element> ses = e.elements();
        if (ses == null)
            return;

        Map<String, Integer> card = new HashMap<String, Integer>();
        Map<String, Integer> occ = new HashMap<String, Integer>();
        for (XmlDoc.Element se : ses) {
            String name = conformNodeName(se.qname(), spec);
            XmlDocDefinition.Element sde = de.element(name);

            // Lets figure the infered type
            DataType dt = typeFor(se);
            if (sde == null) {
                // A child seen for the first time starts as required and single.
                sde = new XmlDocDefinition.Element(name, dt, null, 1, 1);
                de.add(sde);
            } else if (!ObjectUtil.equals(dt, sde.type())) {
                // A conflicting type is widened. For example, a Long in one instance and a Double
                // in another give a String, because `commonType` has no numeric widening.
                sde.setType(commonType(dt, sde.type()));
            }
            List<XmlDoc.Attribute> attrs = se.attributes();
            if (attrs != null) {
                for (XmlDoc.Attribute a : attrs) {
                    String aname = conformNodeName(a.name(), spec);
                    DataType adt = typeFor(a);
                    XmlDocDefinition.Attribute da = sde.attribute(aname);
                    if (da == null) {
                        da = new XmlDocDefinition.Attribute(aname, adt, null, 1);
                        sde.add(da);
                    } else if (!ObjectUtil.equals(adt, da.type())) {
                        da.setType(commonType(adt, da.type()));
                    }
                    // Lets keep track of the number of occurrences of the attribute.
                    // We need this because if an attribute occurs in only some of the
                    // instances, then it is optional. Note that to avoid the case where
                    // a a valueless attribute occurs in one instance and not in an other,
                    // we ignore cases where it is empty.
                    if (a.hasValue() && a.value().trim().length() > 0) {
                        // The key is, for example, "item@id", so attribute counts cannot collide
                        // with child element names.
                        String key = name + "@" + aname;
                        Integer nb = card.get(key);
                        if (nb == null) {
                            nb = 1;
                        } else {
                            nb = nb + 1;
                        }
                        card.put(key, nb);
                    }
                }
            }
            // Recursing once per instance merges every instance's children into the same
            // definition `sde`.
            addAllSubNodes(se, sde, spec);

            Integer no = occ.get(name);
            occ.put(name, no == null ? 1 : no + 1);

            // Again lets keep track of the cardinality for non-empty elements
            if (se.hasSubElements() || (se.hasValue() && se.value().trim().length() > 0)) {
                Integer nb = card.get(name);
                if (nb == null) {
                    nb = 1;
                } else {
                    nb = nb + 1;
                }
                card.put(name, nb);
            }
        }

        // Now lets update cardinality. First lets do the element;
        List<XmlDocDefinition.Element> sdes = de.elements();
        // This covers all children defined so far, including those seen only in earlier parent
        // instances. Such children have no count here and so become optional.
        if (sdes != null) {
            for (XmlDocDefinition.Element sde : sdes) {
                Integer nb = card.get(sde.name());
                Integer no = occ.get(sde.name());
                // Two or more occurrences under this parent instance, even empty ones, make the
                // element unbounded.
                if (no != null && no > 1) {
                    sde.setMaxOccurs(Integer.MAX_VALUE);
                }
                if (nb == null) {
                    // No non-empty occurrence was counted, so treat it as optional
                    sde.setMinOccurs(0);
                } else if (nb > 1) {
                    // If the total number of matches is greater than 1
                    // then we are DEFINITELY allowing unbounded
                    sde.setMaxOccurs(Integer.MAX_VALUE);
                }
                List<XmlDocDefinition.Attribute> das = sde.attributes();
                if (das != null) {
                    for (XmlDocDefinition.Attribute da : das) {
                        nb = card.get(sde.name() + "@" + da.name());
                        // An attribute is optional when its non-empty count is below the element's
                        // occurrence count. For example, three `item` elements with a non-empty
                        // `id` on only two of them give min 0.
                        if (nb == null || nb < occ.get(sde.name())) {
                            da.setMinOccurs(0);
                        }
                    }
                }

            }
        }
    }

    /**
     * Splits on ":" and uses at most the first two parts. "xs:foo" becomes "foo", or "xs" plus the
     * join character plus "foo" when namespaces are included.
     */
    private static String conformNodeName(String qname, Specification spec) {
        String[] qnameComponents = qname.split(":");
        if (qnameComponents.length > 1) {
            if (spec.includeNamespaces) {
                return qnameComponents[0] + spec.namespaceJoinCharacter + qnameComponents[1];
            } else {
                return qnameComponents[1];
            }
        } else {
            return qname;
        }
    }

    /**
     * The checks run in a fixed order, and the first that fits wins. Null or blank values give
     * null, which is left for `commonType` or `setUnsetTypes` to resolve. Integer gives Long,
     * other numbers give Double, then boolean. Dates are tried only when the lower-cased name
     * contains one of the listed substrings. Next, a value without spaces gives a one-value
     * enumeration, and anything else gives String. So "42" gives Long, "red" gives the enumeration
     * {red}, and "dark red" gives String.
     */
    private static DataType typeFor(String name, String v) {
        if (v == null)
            return null;
        if (v.trim().length() == 0) {
            return null;
        }
        if (NumberUtil.isInteger(v)) {
            return LongType.DEFAULT;
        }
        if (NumberUtil.isNumber(v)) {
            return DoubleType.DEFAULT;
        }
        if (BooleanType.isBoolean(v)) {
            return BooleanType.DEFAULT;
        }
        String nlc = name.toLowerCase();
        if (nlc.contains("date") || nlc.contains("dob") || nlc.contains("dod") || nlc.contains("when")) {
            // Lets do a dateType check
            if (DateUtil.isDateAndTime(v)) {
                // A fresh DateType flagged as having a time, so the shared DEFAULT instance is not
                // altered.
                DateType dt = new DateType();
                dt.setHasTime(true);
                return dt;
            }
            if (DateUtil.isDate(v)) {
                return DateType.DEFAULT;
            }
        }
        // If there is no space then lets treat it as an enumated type
        if (v.indexOf(' ') == -1) {
            EnumerationType et = new EnumerationType(new String[] { v });
            return et;
        }
        return StringType.DEFAULT;
    }

    private static DataType typeFor(XmlDoc.Element se) {
        // An element with children and blank text is a container, so it gets the document type
        // instead of a value type.
        if (se.hasSubElements() && (se.value() == null || se.value().trim().length() == 0)) {
            return XmlDocType.DEFAULT;
        }
        return typeFor(se.name(), se.value());
    }

    private static DataType typeFor(XmlDoc.Attribute a) {
        return typeFor(a.name(), a.value());
    }

    /**
     * A null side yields the other, and equal types are returned unchanged. A date combined with
     * an IntegerType or LongType keeps the date. Every other mismatch falls back to String.
     */
    private static DataType commonType(DataType a, DataType b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        if (a.equals(b))
            return a;
        if (a instanceof EnumerationType && b instanceof EnumerationType) {
            EnumerationType ea = (EnumerationType) a;
            EnumerationType eb = (EnumerationType) b;
            EnumerationType.Value vas[] = ea.values();
            EnumerationType.Value vbs[] = eb.values();
            // Need to decide if they are the same;
            boolean same = true;
            // Checks whether the shorter list's names all appear in the longer one. When the
            // lengths are equal, `b` is checked against `a`.
            if (vas.length < vbs.length) {
                for (EnumerationType.Value va : vas) {
                    if (!containedIn(va, vbs)) {
                        same = false;
                        break;
                    }
                }
            } else {
                for (EnumerationType.Value vb : vbs) {
                    if (!containedIn(vb, vas)) {
                        same = false;
                        break;
                    }
                }
            }
            // If one set contains the other, the larger enumeration is returned as is.
            if (same) {
                if (vas.length < vbs.length) {
                    return b;
                }
                return a;
            }
            // Ok they are different. The best thing to do is return a
            // new Enumerated type with the two values
            EnumerationType.Value[] vs = new EnumerationType.Value[vas.length + vbs.length];
            int i = 0;
            for (EnumerationType.Value v : vas) {
                vs[i++] = v;
            }
            for (EnumerationType.Value v : vbs) {
                vs[i++] = v;
            }
            return new EnumerationType(vs);
        } else if (a instanceof DateType) {
            if (b instanceof IntegerType) {
                return a;
            } else if (b instanceof LongType) {
                return a;
            }
            return StringType.DEFAULT;
        } else if (b instanceof DateType) {
            if (a instanceof IntegerType) {
                return b;
            } else if (a instanceof LongType) {
                return b;
            }
            return StringType.DEFAULT;
        }
        // Nothing to do - just return a string
        return StringType.DEFAULT;
    }

    /**
     * Matches by value name only.
     */
    private static boolean containedIn(EnumerationType.Value v, EnumerationType.Value[] vs) {
        for (EnumerationType.Value vv : vs) {
            if (vv.name().equals(v.name())) {
                return true;
            }
        }
        return false;
    }
}
