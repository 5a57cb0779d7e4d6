package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

import java.util.List;

/**
 * Logical AND of child constructs, evaluated in order and stopping at the first failure.
 */
public class ConstructAnd extends Construct {

  /**
   * Create a new AND Construct instance.
   * 
   * @param constructs
   *        the list of child constructs
   */
  public ConstructAnd(String name, List<Construct> constructs) {
    super(name);
    _constructs = constructs;
  }

  /**
   * Return true if the peek object on the stack matches all of the child constructs.
   * 
   * @param compiler
   *        - object ref compiler
   * @param iterator
   *        - object ref iterator
   * @throws Throwable
   *         - unexpected exception.
   */
  @Override
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    // An empty child list matches everything.
    for (int i = 0; i < _constructs.size(); i++) {
      Construct construct = _constructs.get(i);
      if (construct.matches(compiler, iterator) == false) {
        return false;
      }
    }
    return true;
  }

  public boolean multiFileMatch() {
    return false;
  }

  /**
   * The constructs.
   */
  private List<Construct> _constructs;
}
