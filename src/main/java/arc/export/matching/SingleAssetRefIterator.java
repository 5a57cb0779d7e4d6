/*
 * Presents one object as an ObjectRefIterator: the first next returns it and clears the field,
 * after which hasNext is false and next returns null. Processed tracking and reset do nothing, so
 * the object cannot be revisited.
 */
package arc.export.matching;

import arc.export.object.ObjectRef;

public class SingleAssetRefIterator implements ObjectRefIterator, Cloneable {

  public SingleAssetRefIterator(ObjectRef asset) {
    _asset = asset;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#hasNext()
   */
  public boolean hasNext() {
     if (_asset == null) {
       return false;
     }
     return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#next()
   */
  public ObjectRef next() {
    if (_asset == null) {
      return null;
    }
    ObjectRef asset = _asset;
    _asset = null;
    return asset;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#peek(int)
   */
  public ObjectRef peek(int ahead) {
    // Only position zero is visible; any other offset yields null.
    if (ahead == 0) {
      return _asset;
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#processed(arc.export.object.ObjectRef)
   */
  public void processed(ObjectRef asset) {
    // NA
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#hasProcessed(arc.export.object.ObjectRef)
   */
  public boolean hasProcessed(ObjectRef asset) {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#reset()
   */
  public void reset() {
    // NOOP
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#totalNb()
   */
  public long totalNb() {
    // Reports 1 even after the object has been consumed.
    return 1;
  }

  /*
   * (non-Javadoc)
   * 
   * @see arc.export.matching.ObjectRefIterator#totalBytes()
   */
  public long totalBytes() {
    // Reads the size from the pending object, so it needs to be called before next clears it.
    return _asset.csize();
  }

  private ObjectRef _asset;
}
