package arc.export.object;

import arc.mime.MimeType;
import arc.xml.XmlDoc;

import java.util.List;

/**
 * A reference to one server object: an asset, or a namespace (collection). References are equal
 * when they have the same id, or, without an id, the same path.
 */
public class ObjectRef {

    private long _id;

    private String _name;

    private MimeType _type;

    private String _namespace;

    private String _path;

    private ContentRef _content;

    private XmlDoc.Element _meta;

    private AssetSymlink _symlink;

    private boolean _collection;

    private String _where;

    private List<ObjectRef> _children;

    /**
     * An asset known only by the name, path and namespace set afterwards.
     */
    public ObjectRef() {

        // Id -1 means no id, so equality goes by path.
        this(-1, null, null, null, null, null, null, null);
    }

    /**
     * A namespace when collection is true; its path is set afterwards.
     */
    public ObjectRef(String name, boolean collection) {

        this(-1, name, null, null, null, null, null, null);
        // Set after the delegation, because the main constructor always sets this to false.
        _collection = collection;
    }

    public ObjectRef(long id, String name, MimeType type, String namespace, String path, ContentRef content,
            XmlDoc.Element meta) {

        this(id, name, type, namespace, path, content, meta, null);
    }

    /**
     * The namespace is null for the root namespace. The symlink is null unless the asset is a
     * symbolic link.
     */
    public ObjectRef(long id, String name, MimeType type, String namespace, String path, ContentRef content,
            XmlDoc.Element meta, AssetSymlink symlink) {

        _id = id;
        _name = name;
        _type = type;
        _namespace = namespace;
        _path = path;
        _content = content;
        _meta = meta;
        _symlink = symlink;
        _collection = false;
        // A reference starts with no query and no known children.
        _where = null;
        _children = null;
    }

    /**
     * Zero or less when the object has no id.
     */
    public long id() {

        return _id;
    }

    public String name() {

        return _name;
    }

    public void setName(String name) {

        _name = name;
    }

    public String path() {

        return _path;
    }

    public void setPath(String path) {

        _path = path;
    }

    public String namespace() {

        return _namespace;
    }

    public void setNamespace(String namespace) {

        _namespace = namespace;
    }

    public boolean isCollection() {

        return _collection;
    }

    public boolean isAsset() {

        return !_collection;
    }

    public MimeType type() {

        return _type;
    }

    public void setType(MimeType type) {

        _type = type;
    }

    public ContentRef content() {

        return _content;
    }

    public void setContent(ContentRef content) {

        _content = content;
    }

    public boolean hasContent() {

        return (_content != null);
    }

    /**
     * The size of the content; 0 without content.
     */
    public long csize() {

        if (_content == null) {
            // An object without content counts as size 0.
            return 0;
        }
        return _content.size();
    }

    /**
     * The MIME type of the content; null without content.
     */
    public MimeType contentType() {

        if (_content == null) {
            return null;
        }
        return _content.type();
    }

    public XmlDoc.Element metadata() {

        return _meta;
    }

    public void setMetadata(XmlDoc.Element meta) {

        _meta = meta;
    }

    public boolean isSymLink() {

        return (_symlink != null);
    }

    public AssetSymlink symlink() {

        return _symlink;
    }

    /**
     * The query that selects the objects of a query-based reference.
     */
    public String where() {

        return _where;
    }

    public void setWhere(String where) {

        _where = where;
    }

    /**
     * The members of a collection; null when unknown.
     */
    public List<ObjectRef> children() {

        return _children;
    }

    public void setChildren(List<ObjectRef> children) {

        _children = children;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }
        if (!(o instanceof ObjectRef)) {
            return false;
        }
        ObjectRef or = (ObjectRef) o;
        // When either side has a positive id, only the ids decide. A reference with an id never
        // equals one without, even if their paths match.
        if (_id > 0 || or._id > 0) {
            return (_id == or._id);
        }
        // Without ids both need the same non-null path. Two references with null paths are equal
        // only when they are the same object.
        return (_path != null && _path.equals(or._path));
    }

    @Override
    public int hashCode() {

        // The hash follows equals: the id when it is positive, otherwise the path.
        if (_id > 0) {
            return Long.hashCode(_id);
        }
        return (_path == null) ? 0 : _path.hashCode();
    }
}
