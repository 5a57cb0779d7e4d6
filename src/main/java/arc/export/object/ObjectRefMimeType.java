package arc.export.object;

import arc.mime.NamedMimeType;

/**
 * The MIME type of an object's content, with the file extension the server gave for it.
 */
public class ObjectRefMimeType extends NamedMimeType {

    private String _ext;

    /**
     * The extension may be null when the server gave none.
     */
    public ObjectRefMimeType(String type, String ext) {

        super(type);
        _ext = ext;
    }

    @Override
    public String defaultExtension() {

        // The extension the server gave is returned as it is, null included.
        return _ext;
    }
}
