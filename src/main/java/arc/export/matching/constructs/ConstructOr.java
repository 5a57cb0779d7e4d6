package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

import java.util.List;

/**
 * Logical OR of child constructs, evaluated in order and stopping at the first success.
 */
public class ConstructOr extends Construct
{

  /**
   * Create a new OR Construct instance.
   * 
   * @param constructs
   *        the list of child constructs
   */
  public ConstructOr(String name, List<Construct> constructs)
  {
    super(name);
    _constructs = constructs;
  }

  /**
   * Return true if the peek object on the stack matches one of the child
   * constructs.
   * 
   * @param compiler
   *        the object ref compiler
   * @param iterator
   *        the asset iterator
   * @return true if matched, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  @Override
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator)
      throws Throwable
  {
    // An empty child list never matches. Because it stops at the first success, later children are
    // not evaluated once one matches.
    for (int i = 0; i < _constructs.size(); i++) {
      Construct construct = _constructs.get(i);
      if (construct.matches(compiler, iterator) == true) {
        return true;
      }
    }
    return false;
  }

  public boolean multiFileMatch() {
    return false;
  }
  /**
   * The constructs.
   */
  private List<Construct> _constructs;
}
