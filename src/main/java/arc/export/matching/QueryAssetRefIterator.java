/*
 * Walks a collection of asset ids, resolving each to an ObjectRef on demand, with a one-slot peek
 * buffer and a record of processed objects. The source object's where clause is read at
 * construction, and loadPage sets up an iterator over the ids. When no ids are held the iterator
 * stays null, so hasNext and next report the end at once. peek consumes an element through next
 * and caches it, so the following next or hasNext sees the cached value first.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;
import arc.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Iterator over a set of assets based on an initial ObjectRef and its where clause.
 */
public class QueryAssetRefIterator implements ObjectRefIterator, Cloneable {
  public static final int QUERY_BATCH = 100;

  public QueryAssetRefIterator(ObjectRef sourceObject) throws Throwable {
    _sourceObject = sourceObject;
    _where = sourceObjectRef().where();
    loadPage();
  }

  /**
   * Does nothing when the id collection is null or empty, leaving _iterator as it was; otherwise
   * restarts at the first id and clears the completed flag.
   */
  private void loadPage() {
    if (CollectionUtil.isNotEmpty(_resultIds)) {
      _pageIndex = 1;
      _completed = false;
      _iterator = _resultIds.iterator();
    }
  }

  /**
   * The source object that is iterated.
   * 
   * @return the source object
   */
  public ObjectRef sourceObjectRef() {
    return _sourceObject;
  }

  protected void setPeeked(boolean peeked) {
    _peeked = peeked;
  }

  protected boolean peeked() {
    return _peeked;
  }

  protected ObjectRef peekedObject() {
    return _peekedObject;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#peek(int)
   */
  public ObjectRef peek(int ahead) throws Throwable {
      // The ahead argument is ignored: only one object is buffered, and repeated peeks return it
      // without advancing.
      if (_peeked == true) {
        return _peekedObject;
      }
      _peekedObject = next();
      _peeked = true;
      return _peekedObject;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#hasNext()
   */
  public boolean hasNext() throws Throwable {
    // A cached null from peek does not count as pending, so the check falls through to the id
    // iterator.
    if (_peeked == true && _peekedObject != null) {
      return true;
    }
    if (_iterator == null) {
      return false;
    }
    // When the page is exhausted the end of the result set has been reached.
    if (_iterator.hasNext() == false) {
      _completed = true;
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#next()
   */
  public ObjectRef next() throws Throwable {
    // Returning the buffered object first keeps a peek followed by next from skipping an element.
    if (_peeked == true) {
      _peeked = false;
      return _peekedObject;
    }
    if (_iterator == null) {
      return null;
    }
    if (_iterator.hasNext() == false) {
      _completed = true;
      return null;
    }
    Long id = _iterator.next();
    ObjectRef object = resolveAsset(id);
    return object;
  }

  // Resolution of an id to an object reference is not implemented; always null.
  private ObjectRef resolveAsset(Long id) {
    ObjectRef ref = null;
    return ref;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#hasProcessed(arc.export.object.ObjectRef)
   */
  public boolean hasProcessed(ObjectRef ref) {
    // The collection is null until the first processed call, in which case nothing counts as
    // processed.
    return _processed != null && _processed.contains(ref);
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#processed(arc.export.object.ObjectRef)
   */
  public void processed(ObjectRef ref) {
    _processed = CollectionUtil.addTo(_processed, ref);
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#reset()
   */
  public void reset() {
    // The processed record is kept, so hasProcessed still reports objects seen before the reset.
    _pageIndex = 1;
    _peeked = false;
    _peekedObject = null;
    loadPage();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone would leave both instances sharing one Iterator, so the remaining ids are
    // drained into a list and each side gets its own iterator over it; other fields, including the
    // processed collection, are copied by reference.
    QueryAssetRefIterator copy = (QueryAssetRefIterator) super.clone();
    if (_iterator != null) {
      List<Long> remaining = new ArrayList<Long>();
      while (_iterator.hasNext()) {
        remaining.add(_iterator.next());
      }
      _iterator = remaining.iterator();
      copy._iterator = remaining.iterator();
    }
    return copy;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#totalNb()
   */
  public long totalNb() throws Throwable {
    return 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#totalBytes()
   */
  public long totalBytes() throws Throwable {
    return 0;
  }

  private String _where;
  private long _totalResults;
  private long _totalBytes = -1;
  private Iterator<Long> _iterator;
  private Collection<Long> _resultIds;
  private Collection<ObjectRef> _processed;
  private ObjectRef _peekedObject = null;
  private boolean _peeked = false;
  private boolean _completed = false;
  private long _pageIndex = 0;
  private ObjectRef _sourceObject;

}
