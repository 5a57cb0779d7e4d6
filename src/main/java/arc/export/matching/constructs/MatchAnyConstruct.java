package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

/**
 * Matches every object, including null. Profile's default constructor uses it as a catch-all
 * consumer.
 */
public class MatchAnyConstruct extends Construct {

  /**
   * Create a new Construct instance that matches everything.
   */
  public MatchAnyConstruct(String name) {
    super(name);
  }

  /**
   * Always return true.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator (unused)
   * @return true
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    return true;
  }
}
