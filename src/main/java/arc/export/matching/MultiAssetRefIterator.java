/*
 * Walks a fixed list of objects once, front to back, without tracking processed marks.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;
import arc.utils.ListUtil;

import java.util.List;

public class MultiAssetRefIterator implements ObjectRefIterator, Cloneable {

    private int _idx;

    private List<ObjectRef> _assets;

    private long _totalBytes;

    public MultiAssetRefIterator(List<ObjectRef> as) {

        _idx = 0;
        _assets = as;
        _totalBytes = -1;
    }

    /**
     * A null list behaves as empty here and in next() and peek().
     */
    public boolean hasNext() {

        if (_assets == null) {
            return false;
        }
        if (_idx >= _assets.size()) {
            return false;
        }

        return true;
    }

    public ObjectRef next() {

        if (_assets == null) {
            return null;
        }
        if (_idx >= _assets.size()) {
            return null;
        }
        return _assets.get(_idx++);
    }

    /**
     * peek(0) returns the object the next call to next() would return, without advancing.
     */
    public ObjectRef peek(int ahead) {

        if (_assets == null) {
            return null;
        }
        int idx = _idx + ahead;
        if (idx >= _assets.size()) {
            return null;
        }
        return _assets.get(idx);
    }

    /**
     * Marks are ignored: hasProcessed() is always false and reset() leaves the position unchanged,
     * so a second pass needs a new iterator.
     */
    public void processed(ObjectRef a) {

        // nothing to do here...
    }

    public boolean hasProcessed(ObjectRef a) {

        // don't know - not implemented...
        return false;
    }

    public void reset() {

        // nothing to do!
    }

    /**
     * A shallow clone keeps its own position but shares the list.
     */
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }

    @Override
    public long totalNb() {

        return ListUtil.size(_assets);
    }

    @Override
    public long totalBytes() throws Throwable {

        return _totalBytes;
    }

}
