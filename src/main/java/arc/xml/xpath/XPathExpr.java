package arc.xml.xpath;

import arc.xml.XmlDoc;

/**
 * A predicate on an element step.
 */
public interface XPathExpr {

    /**
     * Whether the element matches; idx is its ordinal among the siblings the step considers.
     */
    boolean matches(XmlDoc.Element xe, int idx);

    /**
     * True when the predicate needs the ordinal of the element.
     */
    boolean evaluatesOrdinal();
}
