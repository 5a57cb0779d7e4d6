/*
 * Integer comparator codes for expressions. XPathAttributeExpr handles only EQUALS and NOT_EQUALS.
 */
package arc.xml.xpath;

public class XPathComparator {

    public final static int EQUALS = 1;
    public final static int NOT_EQUALS = 2;
    public final static int EXISTS = 3;
    public final static int NOT_EXISTS = 4;
    
}
