package arc.xml;

/**
 * XML Document Definition Library. Service provider interface to support pluggable sources of XML
 * Document Definitions.
 */

public interface XmlDocDefinitionLibrary {

    /**
     * Looks up a definition by namespace. Implementations may throw any Throwable.
     */
    XmlDocDefinition definition(String namespace) throws Throwable;
}
