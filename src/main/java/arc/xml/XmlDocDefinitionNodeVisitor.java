package arc.xml;

/**
 * Implemented by code that walks definition nodes one at a time.
 */
public interface XmlDocDefinitionNodeVisitor {

    /*
     * Visit the node.
     *
     * Returns false to stop.
     */
    boolean visit(XmlDocDefinition.Node n);
}
