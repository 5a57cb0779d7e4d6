package arc.archive.ca.impl.transform;

import arc.archive.ca.impl.Chunk;
import arc.archive.ca.impl.Consumer;

/**
 * IdentityTransform is a transform that does nothing to the chunk; useful for
 * as a default where possible transforms are being evaluated.
 * 
 * 
 */
public class IdentityTransform extends Transform {

  /**
   * Transform type for identity transforms
   */
  public static final int         TYPE    = 1;

  /**
   * Identity transform factory provides IdentityTransform objecs
   */
  public static final TransformFactory FACTORY = new TransformFactory() {

                                                 // One shared factory instance is used for all
                                                 // identity transforms.
                                                 public int type() {
                                                   return TYPE;
                                                 }

                                                 public Transform instantiate(Consumer c) {
                                                   return new IdentityTransform(c);
                                                 }

                                                 public Transform inverse(Consumer c) {
                                                   // The inverse of identity is another identity
                                                   // transform, so data with this type passes through
                                                   // unchanged on read.
                                                   return new IdentityTransform(c);
                                                 }
                                               };

  /**
   * constructor
   */
  protected IdentityTransform(Consumer c) {
    super(c);
  }

  /**
   * the transform type
   */
  public int type() {
    return TYPE;
  }

  /**
   * identity transforms are self inverse
   */
  public Transform inverse() {
    // Returns the same instance; it is already its own inverse.
    return this;
  }

  /**
   * identity transform implementation, does nothing
   */
  protected Chunk doTransform(Chunk c) throws Throwable {
    // The same chunk object is passed on, not a copy, so changes to it downstream affect the
    // caller's chunk.
    return c;
  }
}
