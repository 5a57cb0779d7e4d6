package arc.xml;

public class XmlNamespace {

  public interface Resolver {

    /** 
     * Given a namespace prefix, return the namespace mapping or
     * name. If the prefix has no mapped name, the prefix is
     * returned. 
     */
    String resolveXMLNamespaceMapping(String prefix);
  }

  /** 
   * Given a namespace prefix, return the namespace mapping or
   * name. If the prefix has no mapped name, the prefix is
   * returned. 
   */
  public static String mappingForPrefix(String prefix) {

    // Without a resolver, each prefix maps to itself, as it also does when the resolver returns
    // null.
    if (_resolver == null) {
      return prefix;
    }

    String map = _resolver.resolveXMLNamespaceMapping(prefix);

    if (map == null) {
      return prefix;
    }

    return map;
  }


  /**
   * The resolver is static and shared by the whole process. Setting null restores the identity
   * mapping.
   */
  public static void setNamespaceMappingResolver(Resolver r) {
    _resolver = r;
  }


  private static Resolver _resolver=null;

}
