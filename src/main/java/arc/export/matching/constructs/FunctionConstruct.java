package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;
import arc.function.Function;
import arc.function.GlobalFunctionRegistry;
import arc.function.XElementContext;
import arc.function.functions.CastFunction;
import arc.function.parser.FunctionCompiler;

/**
 * Evaluates a function expression against the current object's metadata and matches when the
 * result is true.
 */
public class FunctionConstruct extends Construct {

  /**
   * Create a new Function Construct instance.
   * 
   * @param function
   *        the function to evaluate
   */
  public FunctionConstruct(String name, String function) {
    super(name);
    _function = function;
  }

  /**
   * Return true if the function evaluates to true.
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
    // The expression is parsed again on every match call.
    Function f = FunctionCompiler.parse(_function, GlobalFunctionRegistry.registry());
    // The thread-local context is cleared in finally, so no metadata leaks to later calls on this
    // thread, even if execution throws.
    XElementContext.CONTEXT.set(new XElementContext(ref.metadata()));
    try {
      return CastFunction.castToBoolean(f.execute());
    } finally {
      XElementContext.clear();
    }
  }

  private String _function;
}
