package arc.export.matching;

import arc.export.object.ObjectRef;

/**
 * Cursor over object references that lets readers look ahead and mark items as done so they can be
 * skipped.
 */
public interface ObjectRefIterator {

    public boolean hasNext() throws Throwable;

    public ObjectRef peek(int ahead) throws Throwable;

    public ObjectRef next() throws Throwable;

    public void processed(ObjectRef assetRef);

    public boolean hasProcessed(ObjectRef assetRef);

    public void reset();

    public Object clone() throws CloneNotSupportedException;

    /**
     * Get the total number of assets.
     */
    public long totalNb() throws Throwable;

    /**
     * Get the total number of bytes for all assets.
     */
    public long totalBytes() throws Throwable;

}
