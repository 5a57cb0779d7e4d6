package arc.xml;

/**
 * Translated descriptions, labels and instructions for the nodes of a document definition, by
 * path relative to the root of the document.
 */
public interface DocumentTranslation {

    /**
     * The texts of one node.
     */
    public interface ElementTranslation {
        public String description();

        public String label();

        public String labelPlural();

        public String instructions();
    }

    /**
     * The translation of the node at the path (relative to the root), or null when there is none.
     */
    public ElementTranslation translation(String relativeXPath);
}
