package arc.dictionary;

import arc.utils.ObjectUtil;

/**
 * This is a utility class for easy resolution of dictionaries.
 *
 * You can do something like:
 *
 * void foo() {
 *   DictionaryRef dref = new DictionaryRef("foobar");
 *
 *   try {
 *     Dictionary d = dref.resolve();
 *     ...
 *     ...
 *   } catch (Throwable t) {
 *   }
 * }
 */
public class DictionaryRef implements Dictionary.Listener {
    private String _name;
    private Dictionary _dictionary;

    public DictionaryRef(String  name) {
        _name = name;
        _dictionary = null;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DictionaryRef) {
            DictionaryRef or = (DictionaryRef)other;

            // Equality is by name only, so a null name throws here; hashCode is not overridden to
            // match.
            return name().equals(or.name());
        } else {
            return false;
        }
    }

    public String name() {
        return _name;
    }

    /**
     * True only while a dictionary is cached; it turns false after discard or destroyed.
     */
    public synchronized boolean resolved() { return _dictionary == null ? false : true; }

    /**
     * Resolves once and caches the result, registering as listener so a destroyed dictionary
     * clears the cache. A failed resolve leaves nothing cached, so the next call tries again.
     */
    public synchronized Dictionary resolve() throws Throwable {
       if (_dictionary == null) {
           // Resolve the named dictionary
           _dictionary = DictionaryResolver.dictionary(_name);

           // Add listener
           _dictionary.addListener(this);
       }

       return _dictionary;
    }

    public String toString() {
        return name();
    }

    /**
     * Unregisters before clearing so the dictionary keeps no listener pointing at a discarded ref.
     */
    public synchronized void discard() {
        if (_dictionary != null) {
            _dictionary.removeListener(this);
            _dictionary = null;
        }
    }

    // Dictionary.Listener interface
    public void destroy(Dictionary d) throws Throwable {
    }

    /**
     * Clears the cache only if the destroyed dictionary is the one held, so a notice about another
     * dictionary has no effect.
     */
    public synchronized void destroyed(Dictionary d) {
        if (ObjectUtil.equals(_dictionary, d)) {
            _dictionary = null;
        }
    }
}
