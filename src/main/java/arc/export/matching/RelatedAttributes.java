/*
 * Holds a folder name and a lazily created list of related-filter entries, ignoring null entries.
 */
package arc.export.matching;

import java.util.ArrayList;
import java.util.List;

public class RelatedAttributes {
  public void addRelated(RelatedFilterEntry filter) {
    if (filter == null) {
      return;
    }
    if (_related == null) {
      _related = new ArrayList<RelatedFilterEntry>();
    }
    _related.add(filter);
  }

  /**
   * Returns null until the first non-null entry is added.
   */
  public List<RelatedFilterEntry> related() {
    return _related;
  }

  public String folder() {
    return _folder;
  }

  public void setFolder(String folder) {
    _folder = folder;
  }

  private List<RelatedFilterEntry> _related;
  private String _folder = null;

}
