package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

/**
 * Treats anything that is not a collection as an asset.
 */
public class MatchAssetConstruct extends Construct {

  /**
   * Create a new asset Construct instance.
   */
  public MatchAssetConstruct(String name) {
    super(name);
  }

  /**
   * Return true if the peek object on the stack is an asset, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator
   * @return true if is an asset, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    ObjectRef ref = iterator.peek(0);
    // A null peeked object throws NullPointerException.
    if (ref.isCollection() != true) {
      return true;
    }
    return false;
  }
}
