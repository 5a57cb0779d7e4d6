/*
 * Carries a value, type and case flag for a related filter, with an optional regex that
 * parseAssetName uses to derive a name from an input string.
 */
package arc.export.matching;

import arc.file.matching.metadata.MatchingDeconstructor;
import arc.utils.StringUtil;

import java.util.regex.Pattern;

public class RelatedFilterEntry {

  public RelatedFilterEntry(String value, String type, boolean ignoreCase, String pattern) {
    _value = value;
    _type = type;
    _ignoreCase = ignoreCase;
    // An empty or null pattern leaves _pattern null; the case flag is applied only here, so a
    // later setIgnoreCase does not recompile it.
    if (!StringUtil.isEmptyOrNull(pattern)) {
      _pattern = Pattern.compile(pattern, _ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }
  }

  public String value() {
    return _value;
  }

  public void setValue(String value) {
    this._value = value;
  }

  public String type() {
    return _type;
  }

  public void setType(String type) {
    this._type = type;
  }

  public boolean ignoreCase() {
    return _ignoreCase;
  }

  public void setIgnoreCase(boolean ignoreCase) {
    this._ignoreCase = ignoreCase;
  }

  public boolean hasPattern() {
    return _pattern != null;
  }

  public Pattern pattern() {
    return _pattern;
  }

  public void setPattern(Pattern pattern) {
    this._pattern = pattern;
  }

  public String parseAssetName(String value) throws Throwable {
    // Without a pattern the stored value is returned and the argument is ignored.
    if (!hasPattern()) {
      return value();
    }
    return MatchingDeconstructor.processValue(value, pattern(), value());
  }

  private String _value;
  private String _type;
  private boolean _ignoreCase;
  private Pattern _pattern;
}
