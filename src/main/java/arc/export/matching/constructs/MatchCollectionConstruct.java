package arc.export.matching.constructs;

import arc.export.matching.CollectionConstruct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

/**
 * Matches collections only.
 */
public class MatchCollectionConstruct extends CollectionConstruct {

  /**
   * Create a new collection Construct instance.
   */
  public MatchCollectionConstruct(String name) {
    super(name);
  }

  /**
   * Return true if the peek object on the stack is a collection, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator
   * @return true if is a collection, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    // A null peeked object throws NullPointerException, since it is not checked.
    ObjectRef ref = iterator.peek(0);
    if (ref.isCollection() == true) {
      return true;
    }
    return false;
  }
}
