package arc.export.object;

import arc.mime.MimeType;

/**
 * Describes the content of an asset: its MIME type, size and the kind of store that holds it. For
 * an archive store, the MIME type of the store is kept as well.
 */
public class ContentRef {

    /**
     * These codes are compared with the store type. Each has one predicate below, so at most one
     * of them is true.
     */
    private static final int STORE_DATABASE = 1;

    private static final int STORE_FILE_SYSTEM = 2;

    private static final int STORE_ARCHIVE = 3;

    private static final int STORE_DMF = 4;

    private static final int STORE_S3 = 5;

    private MimeType _type;

    private long _size;

    private int _storeType;

    private MimeType _storeMimeType;

    /**
     * The store type is one of the STORE_ codes; other values (remote, unknown) match no store.
     */
    public ContentRef(MimeType type, long size, int storeType, MimeType storeMimeType) {

        _type = type;
        _size = size;
        _storeType = storeType;
        _storeMimeType = storeMimeType;
    }

    public MimeType type() {

        return _type;
    }

    public long size() {

        return _size;
    }

    public int storeType() {

        return _storeType;
    }

    public MimeType storeMimeType() {

        return _storeMimeType;
    }

    public boolean databaseStore() {

        return (_storeType == STORE_DATABASE);
    }

    public boolean fsStore() {

        return (_storeType == STORE_FILE_SYSTEM);
    }

    public boolean archiveStore() {

        return (_storeType == STORE_ARCHIVE);
    }

    public boolean dmfStore() {

        return (_storeType == STORE_DMF);
    }

    public boolean s3Store() {

        return (_storeType == STORE_S3);
    }
}
