package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;

/**
 * A Construct which matches an Asset based on whether or not the Asset has content.
 */
public class AssetHasConstruct extends Construct {

  /**
   * Create a new AssetHasConstruct instance.
   * 
   * @param withContent
   *        true if the Asset has content, otherwise false
   */
  public AssetHasConstruct(String name, boolean withContent) {
    super(name);
    _withContent = withContent;
  }

  /**
   * Return true if whether the peek object on the stack has content agrees with the expected value, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator
   * @return true if matched, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  @Override
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    // A null peeked object throws NullPointerException here, since it is not checked.
    ObjectRef asset = iterator.peek(0);
    // With withContent false, this matches only objects that have no content.
    return (asset.hasContent() == _withContent);
  }

  /**
   * True if the Asset is to have content, otherwise false.
   */
  private boolean _withContent;
}
