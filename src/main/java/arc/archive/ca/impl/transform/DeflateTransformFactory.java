package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Consumer;

/**
 * DeflateTransformFactory produces deflate transformers and their inverse
 * 
 *
 */
public class DeflateTransformFactory implements TransformFactory {

  // the deflate level to use for the transform
  private int _level;

  /**
   * constructor
   */
  public DeflateTransformFactory(int level) {
    _level = level;
  }

  public int type() {
    // The factory reports the deflate type so the registry can map that type to its inverse.
    return DeflateTransform.TYPE;
  }

  public Transform instantiate(Consumer c) {
    return new DeflateTransform(c, _level);
  }

  public Transform inverse(Consumer c) {
    // The inverse ignores the level; inflation needs no compression level.
    return new InflateTransform(c);
  }
}
