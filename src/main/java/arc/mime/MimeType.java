package arc.mime;

import arc.dtype.Fuzzy;
import arc.utils.CollectionUtil;

import java.util.Collection;
import java.util.List;

/**
 * Representation of a MIME type.
 */
public interface MimeType {

    /// Unknown content type.
    static final String CONTENT_UNKNOWN = "content/unknown";

    /// Unknown binary content type.
    static final String BINARY_UNKNOWN = "application/octet-stream";

    /// MIME type for Arc Asset Collections.
    static final String ASSET_COLLECTION = "application/arc-asset-collection";

    /**
     * MIME type id if there is one.
     */
    Long id();

    /**
     * Name of MIME type.
     */
    String name();

    /**
     * Description of MIME type.
     */
    String description();

    /**
     * True if this type MIME can encapsulate other MIME types. For example,
     * this MIME type may be <code>multipart/mixed</code> which can
     * have zero or more body parts which are other mime types such as
     * <code>text/plain, text/xml, image/jpeg</code>.
     */
    boolean canEncapsulate();
    
    /**
     * True if the MIME type has a field that indicates the encapsulation type.
     */
    boolean hasEncapsulation();
    
    /**
     * The encapsulation of this MIME type, if any.
     */
    String encapsulation();
    
    /**
     * If this MIME type supports a field that indicates the encapsulated MIME type
     * content of this type, then return the value of the field. If hasEncapsulation() is false,
     * then returns null. This value may be an expression of the actual encapsulation type.
     * Available when hasEncapsulation() is true.
     */
    MimeType encapsulationType() throws Throwable;

    /**
     * Default extension for MIME type. If no default extension, then returns <code>null</code>.
     */
    String defaultExtension();
    
    /**
     * List of all extensions associated with the MIME types. The default extension
     * is the first in the list.
     */
    List<String> extensions();
    
    /**
     * Return true if this MIME type is a kind of the input type. In other words, return
     * true if the name of this type (or is superTypes) is equal to <code>type</code>.
     */
    public boolean isA(MimeType type) throws Throwable;
    
    /**
     * Super type higherarchy of the MIME type. If no super types exist, 
     * returns null.
     */
    public MimeType superType() throws Throwable;
    
    /**
     * If true, then this MIME type is a synonym for another MIME type.
     */
    public boolean isSynonym();
    
    /**
     * Return the MIME type name that this is a synonym of.
     */
    public String synonymOf();
    
    /**
     * Return MIME type of which this is a synonym.
     */
    public MimeType nonSynonymType() throws Throwable;
    
    /**
     * Return truth collection of whether the native data
     * is compressable.
     */
    public Fuzzy compressable() throws Throwable;
    
    /**
     * Return a list of MIME types of which this
     * MIME type is a parent.
     */
    public Collection<String> typeOf() throws Throwable;

 // Static Helper Methods   
    /**
     * Return the longest extension of the given name that has known MIME types,
     * starting after the first <code>.</code>. If none is known, returns the part
     * after the last <code>.</code>, or null if the name has no <code>.</code>.
     */
    public static String longestExtension(String name) throws Throwable {
        // Only the first dot starts the search, so "archive.tar.gz" yields "tar.gz" if that
        // extension has known types, otherwise "gz".
        int idx = name.indexOf('.');
        if (idx == -1) {
            return null;
        }
        String ext = name.substring(idx + 1);
        boolean searching = true;
        while (searching) {
        // Stripping one leading segment per pass means "a.b.c.d" tries "b.c.d", then "c.d", and
        // returns "d" without a lookup.
        idx = ext.indexOf('.');
            if (idx == -1) {
                return ext;
            }
            // The last segment is returned without a lookup, so it is the fallback even when no
            // MIME type is known for it.
            Collection<? extends MimeType> types = MimeTypeFactory.typesForExtension(ext);
            if (CollectionUtil.isNotEmpty(types)) {
                return ext;
            }
            ext = ext.substring(idx + 1);
        }
        return null;
    }
    
    /**
     * Return true if MIME type equals a named type in a case insensitive way. Where if <code>type</code>
     * is null, returns false.
     */
    static public boolean equals(MimeType type, String namedType) {
        if (type == null) {
            return false;
        }
        // A null namedType gives false here; a type whose name() is null throws.
        return type.name().equalsIgnoreCase(namedType);
    }

}
