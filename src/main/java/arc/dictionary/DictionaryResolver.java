/*
 * Holds one process-wide Resolver and forwards each dictionary lookup to it, so callers such as
 * DictionaryRef need no reference to the backing store. Every static call throws an Exception
 * until setResolver has registered a resolver, and a null name or the id -1 is answered by the
 * default dictionary instead.
 */
package arc.dictionary;

public class DictionaryResolver {
    public interface Resolver {
        /**
         * Resolve a dictionary by name.
         */
        Dictionary dictionary(String name) throws Throwable;

        /**
         * Resolve a dictionary if it exists.
         */
        Dictionary dictionaryIfExists(String name) throws Throwable;

        /**
         * Resolve a dictionary by id.
         */
        Dictionary dictionary(int id) throws Throwable;

        /**
         * Resolve the default dictionary.
         */
        Dictionary defaultDictionary() throws Throwable;

        void setDefaultDictionary(Dictionary id) throws Throwable;
    }

    /**
     * Null until setResolver runs; shared by all callers.
     */
    private static Resolver _resolver = null;

    public static synchronized Dictionary defaultDictionary() throws Throwable {
        if (_resolver == null) {
            throw new Exception("Dictionary resolver has not been registered.");
        }

        return _resolver.defaultDictionary();
    }

    public static void setDefaultDictionary(Dictionary d) throws Throwable {
        if (_resolver == null) {
            throw new Exception("Dictionary resolver has not been registered.");
        }

        _resolver.setDefaultDictionary(d);
    }

    public static Dictionary dictionary(String name) throws Throwable {
        if (_resolver == null) {
            throw new Exception("Dictionary resolver has not been registered.");
        }

        // A null name is not passed on; it falls back to the default dictionary.
        if (name==null) {
            return defaultDictionary();
        }

        return _resolver.dictionary(name);
    }

   /**
    * Unlike dictionary(String), a null name is handed to the resolver unchanged.
    */
   public static Dictionary dictionaryIfExists(String name) throws Throwable {
        if (_resolver == null) {
            throw new Exception("Dictionary resolver has not been registered.");
        }

        return _resolver.dictionaryIfExists(name);
    }

   public static Dictionary dictionary(int id) throws Throwable {
        if (_resolver == null) {
            throw new Exception("Dictionary resolver has not been registered.");
        }

        // The id -1 selects the default dictionary.
        if (id==-1) {
            return defaultDictionary();
        }

        return _resolver.dictionary(id);
    }

    /**
     * Passing null unregisters the resolver, so later lookups throw again.
     */
    public static void setResolver(Resolver r) { _resolver = r; }
}
