/*
 * Read-only holder for a separator, a list of name components and an extension; the list is kept
 * by reference, not copied.
 */
package arc.export.matching;

import java.util.List;

public class RenameRules {

  public RenameRules(String separator, List<NameComponent> values, String ext) {
    _separator = separator;
    _values = values;
    _extension = ext;
  }

  public String separator() {
    return _separator;
  }

  public List<NameComponent> values() {
    return _values;
  }

  public String extension() {
    return _extension;
  }

  private String _separator;
  private List<NameComponent> _values;
  private String _extension;
}
