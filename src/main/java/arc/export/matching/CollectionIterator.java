/*
 * Iterates over the children of one collection, letting callers mark children as processed so
 * later next() and hasNext() calls skip them. Processed marks are stored as child indexes; reset()
 * rewinds the position and clears the marks.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class CollectionIterator implements ObjectRefIterator, Cloneable {

    private int _idx;

    private List<ObjectRef> _children;

    private List<Integer> _processed;

    private long _totalBytes;

    public CollectionIterator(ObjectRef collection) {

        _idx = 0;
        _children = collection.children();
        _processed = new ArrayList<Integer>();
        // Total bytes are not computed here; -1 means unknown.
        _totalBytes = -1;
    }

    public ObjectRef peek(int ahead) {

        int off = _idx + ahead;
        if (off < _children.size()) {
            return _children.get(off);
        }
        return null;
    }

    /**
     * Scans forward from the current position for an index not yet marked, so a run of processed
     * children at the end makes this false even though next() has not reached the end.
     */
    public boolean hasNext() {

        if (_children == null) {
            return false;
        }
        for (int i = _idx; i < _children.size(); i++) {
            if (!_processed.contains(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips any child equal to one already marked. Example: children [A, B] with B marked returns
     * A, then null.
     */
    public ObjectRef next() {

        while (_idx < _children.size()) {
            ObjectRef ar = _children.get(_idx++);
            if (!hasProcessed(ar)) {
                return ar;
            }
        }
        return null;
    }

    public boolean hasProcessed(ObjectRef ar) {

        for (int i = 0; i < _children.size(); i++) {
            if ((_children.get(i).equals(ar)) && _processed.contains(i)) {
                return true;
            }
        }
        return false;
    }

    private void processed(int idx) {

        if (!_processed.contains(idx)) {
            _processed.add(idx);
        }
    }

    /**
     * Marks only the first index whose child equals the given object.
     */
    public void processed(ObjectRef ar) {

        for (int i = 0; i < _children.size(); i++) {
            if (_children.get(i).equals(ar)) {
                processed(i);
                break;
            }
        }
    }

    public void reset() {

        _idx = 0;
        _processed = new ArrayList<Integer>();
    }

    /**
     * Object.clone is shallow, so the copy keeps its own position but shares the children and
     * processed lists until reset() gives it a fresh processed list.
     */
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }

    public long totalNb() {

        return ListUtil.size(_children);
    }

    public long totalBytes() throws Throwable {

        return _totalBytes;
    }
}
