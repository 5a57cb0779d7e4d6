package arc.export.matching.constructs;

import arc.export.matching.CollectionConstruct;
import arc.export.matching.CollectionIterator;
import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

/**
 * Matches a collection when the child construct matches at least one of its members.
 * Non-collections never match.
 */
public class ContainsConstruct extends CollectionConstruct {

  /**
   * Create a new contains Construct instance.
   * 
   * @param construct
   *        the child construct
   */
  public ContainsConstruct(String name, Construct construct) {
    super(name);
    _construct = construct;
  }

  /**
   * Return true if the Collection on the stack has at least one child that matches.
   * 
   * @param compiler
   *        the object ref compiler
   * @param iterator
   *        the asset iterator
   * @return true if matched, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    ObjectRef source = iterator.peek(0);
    if (source.isCollection() == true) {
      CollectionIterator ci = new CollectionIterator(source);
      // The child construct peeks at the member iterator ci, so ci.next() must come after each
      // test to move to the next member.
      while (ci.hasNext()) {
        if (_construct.matches(compiler, ci) == true) {
          return true;
        }
        ci.next();
      }
    }
    return false;
  }

  /**
   * The child construct.
   */
  private Construct _construct;
}
