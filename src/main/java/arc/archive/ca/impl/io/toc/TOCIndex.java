package arc.archive.ca.impl.io.toc;

import java.util.ArrayList;
import java.util.List;

/**
 * TOCIndex is an index of TOC pages
 * 
 * 
 */
public class TOCIndex {

  private List<TOCRef> _tocs;
  private long         _uncompressedSize;
  private long         _fileCount;

  public TOCIndex(List<TOCRef> tocs) {
    _tocs = tocs;
  }

  /**
   * the parts in the TOC
   */
  public List<TOCRef> parts() {
    return _tocs;
  }

  /**
   * find the TOC entry at a given position or null if its not found
   */
  public TOCEntry entry(long position) throws Throwable {
    // Positions are global across all TOC parts; each part consumes nbEntries of the count. With
    // parts of 100 and 50 entries, position 120 resolves to index 20 of the second part.
    long remain = position;
    for (TOCRef r : _tocs) {
      if (remain < r.nbEntries()) {
        return r.get((int) remain);
      }
      remain -= r.nbEntries();
    }
    // A position at or past the sum of all part sizes yields null.
    return null;
  }

  /**
   * find up to nb TOC entries starting at a given position or null if none
   * are found
   */
  public List<TOCEntry> entries(long position, int nb) throws Throwable {
    List<TOCEntry> entries = null;
    // Parts before the first one containing the position are skipped by subtracting their sizes;
    // after the first read the index restarts at 0 so later parts are read from their beginning.
    long idx = position;
    for (TOCRef r : _tocs) {
      if (idx < r.nbEntries()) {
        if (entries == null) {
          // The list is created lazily, so a start position beyond the index returns null rather
          // than an empty list.
          entries = new ArrayList<TOCEntry>(nb);
        }
        int read = r.get(entries, (int) idx, nb);
        idx = 0;
        // A part may return fewer than requested, for example when its loaded list is shorter than
        // nbEntries, so the remainder carries into the next part.
        nb -= read;
        if (nb <= 0) {
          break;
        }
      } else {
        idx -= r.nbEntries();
      }
    }
    return entries;
  }

  /**
   * the total uncompressed size of all archive content that this archive
   * reader will return
   */
  public long uncompressedSize() {
    return _uncompressedSize;
  }

  public void setUncompressedSize(long uncompressedSize) {
    _uncompressedSize = uncompressedSize;
  }

  /**
   * the total number of file contents that this archive reader will return
   */
  public long fileCount() {
    return _fileCount;
  }

  public void setFileCount(long fileCount) {
    _fileCount = fileCount;
  }
}
