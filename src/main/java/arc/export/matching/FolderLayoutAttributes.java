/*
 * Records a folder layout type and a parent count.
 */
package arc.export.matching;

public class FolderLayoutAttributes {

    public static final int LAYOUT_NONE = 1;

    public static final int LAYOUT_COLLECTION = 2;

    private int _layoutType;

    private int _nbParents;

    public FolderLayoutAttributes(int layout, int nbParents) {

        _layoutType = layout;
        _nbParents = nbParents;
    }

    public int layoutType() {

        return _layoutType;
    }

    public int nbParents() {

        return _nbParents;
    }

    /**
     * Null-safe test: a null argument, LAYOUT_NONE or any other value gives false; only
     * LAYOUT_COLLECTION gives true.
     */
    public static boolean isCollectionLayout(FolderLayoutAttributes fla) {

        if (fla == null) {
            return false;
        }
        return (fla.layoutType() == FolderLayoutAttributes.LAYOUT_COLLECTION);
    }
}
