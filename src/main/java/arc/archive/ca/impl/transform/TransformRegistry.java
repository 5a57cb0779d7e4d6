package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * TransformRegistry provides access to inverse transforms
 * 
 * 
 */
public class TransformRegistry {

  // the registered tranform factories
  private static Map<Integer, TransformFactory> _txs = null;

  /**
   * initialize the regsitry
   */
  public static synchronized void initialize(int level) {
    // Only the first call takes effect; later calls with another level are ignored.
    if (_txs != null) return;

    _txs = new HashMap<Integer, TransformFactory>();
    add(IdentityTransform.FACTORY);
    add(new DeflateTransformFactory(level));
  }

  /**
   * add a new tranform factory
   */
  public static void add(TransformFactory tf) {
    // add calls initialize, and initialize calls add while the map already exists; the null check
    // stops the recursion.
    initialize(6);
    _txs.put(tf.type(), tf);
  }

  /**
   * the inverse transform for the given transform type
   */
  public static Transform inverseFor(int type, Consumer c) throws Throwable {
    // Lookups before any explicit initialize use deflate level 6.
    initialize(6);
    TransformFactory t = _txs.get(type);
    if (t == null) {
      // An unknown transform type in the archive is raised as an AssertionError.
      throw new AssertionError("Transform type not found: " + type);
    }
    return t.inverse(c);
  }
}
