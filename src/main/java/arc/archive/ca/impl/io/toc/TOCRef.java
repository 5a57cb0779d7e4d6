package arc.archive.ca.impl.io.toc;

import arc.archive.ca.impl.io.ArchiveReader;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * TOCRef is a reference to a TOC portion, which may be cached in memory
 * 
 * 
 */
public class TOCRef {

  private ArchiveReader                  _ar;
  private long                           _offset;
  private int                            _nbEntries;
  private SoftReference<List<TOCEntry>> _ents;

  public TOCRef(ArchiveReader r, long offset, int nbEntries) {
    _ar = r;
    _offset = offset;
    _nbEntries = nbEntries;
    _ents = null;
  }

  /**
   * the TOC entries
   */
  public List<TOCEntry> entries() throws Throwable {
    // The loaded entries are held through a soft reference, so the JVM may drop them under memory
    // pressure and they are reloaded from the archive on the next call.
    List<TOCEntry> ents = null;
    if (_ents != null) {
      ents = _ents.get();
    }
    if (ents == null) {
      // This path is not synchronized; two threads may both load the same part and the last one
      // stored wins.
      ents = load();
      _ents = new SoftReference<List<TOCEntry>>(ents);
    }
    return ents;
  }

  /**
   * get a given TOC entry by position
   */
  public TOCEntry get(int idx) throws Throwable {
    // Holding the strong list in a local keeps it from being collected while it is read.
    List<TOCEntry> ents = entries();
    if (ents == null) return null;
    if (idx >= ents.size()) return null;
    return ents.get(idx);
  }

  /**
   * add up to nb TOC entries starting at a given position; returns the number
   * added
   */
  public int get(List<TOCEntry> entries, int idx, int nb) throws Throwable {
    List<TOCEntry> ents = entries();
    if (ents == null) return 0;
    // An index past the loaded entries adds nothing and returns 0, rather than failing.
    if (idx >= ents.size()) return 0;
    int count = 0;
    for (int i = idx; i < ents.size(); i++) {
      entries.add(ents.get(i));
      // The count is checked after adding, so nb of 0 or less never matches and copies the whole
      // remainder of the part.
      if (++count == nb) {
        break;
      }
    }
    return count;
  }

  /**
   * load the TOC entries (used internally)
   */
  private List<TOCEntry> load() throws Throwable {
    // Loading reads from the current offset, so setOffset changes where later reloads read from.
    return _ar.loadTOC(_offset);
  }

  /**
   * the start offset of the toc portion
   */
  public long offset() {
    return _offset;
  }

  /**
   * update the start offset of the toc portion
   */
  public void setOffset(long off) {
    _offset = off;
  }

  /**
   * the number of toc entries in this TOC
   */
  public long nbEntries() {
    return _nbEntries;
  }
}
