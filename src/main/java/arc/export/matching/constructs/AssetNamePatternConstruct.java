package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches the current object's name against a regular expression, which must match the whole name.
 */
public class AssetNamePatternConstruct extends Construct {
  public static final int TYPE_ASSET = 1;
  public static final int TYPE_COLLECTION = 2;
  public static final int TYPE_ANY = 3;

  public AssetNamePatternConstruct(String name, int type, String pattern) {
    super(name);
    _type = type;
    _pattern = pattern;
    _ignoreCase = false;
  }

  /**
   * If ignore is true, the case of the asset name will be ignored during the comparison, otherwise it will be taken into account. By default, the case is taken into account.
   * 
   * @param ignore
   *        true to ignore case
   */
  public void setIgnoreCase(boolean ignore) {
    _ignoreCase = ignore;
  }

  /**
   * Return true if the peek object on the stack matches the criteria, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator
   * @return true if matched, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    ObjectRef ref = iterator.peek(0);
    String name = ref.name();
    Pattern p = null;
    // The pattern is compiled on every call, so an invalid expression fails only when matching,
    // not at construction.
    if (_ignoreCase) {
      p = Pattern.compile(_pattern, Pattern.CASE_INSENSITIVE);
    } else {
      p = Pattern.compile(_pattern);
    }
    // A null object name throws NullPointerException here.
    Matcher m = p.matcher(name);
    if (m.matches()) {
      if (_type == TYPE_ASSET) {
        if (ref.isAsset()) {
          return true;
        }
      } else if (_type == TYPE_COLLECTION) {
        if (ref.isCollection()) {
          return true;
        }
      } else {
        return true;
      }
    }
    return false;
  }

  private String _pattern;
  private int _type;
  private boolean _ignoreCase;
}
