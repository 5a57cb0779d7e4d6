package arc.export.object;

import arc.xml.XmlDoc;

/**
 * The target of an asset that is a symbolic link.
 */
public class AssetSymlink {

    private String _target;

    /**
     * The data is the asset's link element, or the content element of a posix/symlink asset
     * (fromContent). The target is read from a target child; a link element may also hold it as
     * its own value.
     */
    public AssetSymlink(XmlDoc.Element data, boolean fromContent) throws Throwable {

        _target = data.value("target");
        // For a content element only a target child counts. The element's own value is never used
        // there.
        if (_target == null && !fromContent) {
            _target = data.value();
        }
    }

    /**
     * The path the link points to.
     */
    public String target() {

        return _target;
    }
}
