package arc.export.matching;

import arc.xml.XmlStringWriter;

public class ArchiveAttributes {

    /*
     * Default is true, unchanged in the absence of any attributes
     * configuration.
     */
    private boolean _expand = true;

    // Default is false, unchanged in the absence of any attributes
    // configuration.
    private boolean _includeAssetName = false;

    public ArchiveAttributes() {
    }

    public boolean expand() {

        return _expand;
    }

    public void setExpand(boolean expand) {

        _expand = expand;
    }

    public boolean includeAssetName() {

        return _includeAssetName;
    }

    public void setIncludeAssetName(boolean includeAssetName) {

        _includeAssetName = includeAssetName;
    }

    /**
     * Writes an "archive" element with expand always present; include-asset-name is emitted only
     * when true, so a false value and an absent one produce the same output.
     */
    public void writeArgs(XmlStringWriter w) throws Throwable {

        w.push("archive");
        w.add("expand", expand());
        if (includeAssetName()) {
            w.add("include-asset-name", includeAssetName());
        }
        w.pop();
    }
}
