/*
 * Models a MIME type purely by its name, where each '/' separates a level, so "a/b/c" is read as
 * the chain "a", "a/b" and "a/b/c". The constructor gets that chain from typeNames, which builds
 * it once per distinct name and keeps it in a shared static cache; name, isA, superType and
 * hashCode all read the resulting array. All other descriptive properties return null or false,
 * and compressability is delegated to CompressableTypesRegistry.
 */
package arc.mime;

import arc.dtype.Fuzzy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamedMimeType implements MimeType, Comparable<MimeType> {

    /**
     * Holds the full name at index 0, then ever shorter prefixes; for "a/b/c" it is ["a/b/c",
     * "a/b", "a"], taken from the shared cache.
     */
    private String _names[];

    /**
     * Maps a full name to its prefix array; guarded by synchronizing on the map itself, and
     * entries are never removed.
     */
    private static Map<String, String[]> _types = new HashMap<>();

    public NamedMimeType(String name) {
        // AssertionError is thrown directly, so the check applies even with assertions disabled.
        if ((name == null) || (name.length() == 0)) {
            throw new AssertionError("MIME type cannot be null or empty");
        }
        _names = typeNames(name);
    }

    public static NamedMimeType type(String type) {
        return new NamedMimeType(type);
    }

    public int hashCode() {
        // Hashes the full name only, matching equals, which compares names.
        return _names[0].hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof MimeType) {
            MimeType omt = (MimeType) o;
            return name().equals(omt.name());
        }
        return name().equals(o.toString());
    }

    public int compareTo(MimeType omt) {
        return name().compareTo(omt.name());
    }

    @Override
    public String defaultExtension() {
        return null;
    }

    @Override
    public List<String> extensions() {
        return null;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public boolean hasEncapsulation() {
        return false;
    }

    @Override
    public String encapsulation() {
        return null;
    }

    @Override
    public MimeType encapsulationType() throws Throwable {
        return null;
    }

    @Override
    public boolean canEncapsulate() {
        return false;
    }

    @Override
    public Long id() {
        return null;
    }

    @Override
    public boolean isA(MimeType type) {
        String tn = type.name();
        // Compares the given name with the full name and each prefix, so "text/plain" isA "text"
        // but not "plain".
        for (String n : _names) {
            if (n.equals(tn)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSynonym() {
        return false;
    }

    @Override
    public String name() {
        return _names[0];
    }

    @Override
    public MimeType nonSynonymType() throws Throwable {
        return null;
    }

    @Override
    public MimeType superType() {
        // Returns the last entry, the part before the first '/': "a/b/c" gives "a", not "a/b".
        if (_names.length == 1) {
            return null;
        }
        return new NamedMimeType(_names[_names.length - 1]);
    }

    @Override
    public String synonymOf() {
        return null;
    }

    @Override
    public Fuzzy compressable() {
        return CompressableTypesRegistry.compressable(this);
    }

    @Override
    public String toString() {
        return name();
    }

    public static String[] typeNames(String name) {
        String[] names, ns;
        int nb, idx, i;

        if (name == null) {
            return null;
        }
        // The lookup and the later put lock separately; two threads missing together each build an
        // equal array and the second put replaces the first.
        synchronized (_types) {
            if ((ns = _types.get(name)) != null) {
                return ns;
            }
        }
        // First pass counts segments, one more than the number of '/' characters.
        nb = 1;
        idx = name.indexOf('/', idx = 0);
        while (idx != -1) {
            nb++;
            idx = name.indexOf('/', idx + 1);
        }
        names = new String[nb];
        i = nb - 1;
        // Second pass fills from the end, so the shortest prefix lands last and index 0 is left
        // for the full name.
        idx = name.indexOf('/', idx = 0);
        while (idx != -1) {
            names[i--] = name.substring(0, idx);
            idx = name.indexOf('/', idx + 1);
        }
        names[0] = name;
        synchronized (_types) {
            _types.put(name, names);
        }
        return names;
    }

    @Override
    public List<String> typeOf() throws Throwable {
        return null;
    }

}
