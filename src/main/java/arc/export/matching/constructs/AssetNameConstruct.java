package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

/**
 * Matches the current object by exact name, then by kind: asset, collection, or any kind.
 */
public class AssetNameConstruct extends Construct {
  public static final int TYPE_ASSET = 1;
  public static final int TYPE_COLLECTION = 2;
  public static final int TYPE_ANY = 3;

  public AssetNameConstruct(String name, int type, String assetName) {
    super(name);
    _type = type;
    _assetName = assetName;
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
    if (_ignoreCase) {
      // Name comparison comes first. A null _assetName throws NullPointerException, but a null
      // object name simply fails to match.
      if (_assetName.equalsIgnoreCase(name) == false) {
        return false;
      }
    } else {
      if (_assetName.equals(name) == false) {
        return false;
      }
    }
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
    return false;
  }

  private String _assetName;
  private int _type;
  private boolean _ignoreCase;
}
