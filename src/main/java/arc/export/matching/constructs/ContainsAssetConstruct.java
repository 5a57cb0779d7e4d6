package arc.export.matching.constructs;

import arc.export.matching.CollectionConstruct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;

/**
 * Holds a contained-object name and type, but its matches method never matches.
 */
public class ContainsAssetConstruct extends CollectionConstruct {
  public static final int TYPE_ASSET = 1;
  public static final int TYPE_COLLECTION = 2;
  public static final int TYPE_ANY = 3;

  /**
   * Create a new Construct instance.
   * 
   * @param name
   *        the construct name
   * @param type
   *        the object type
   * @param fileName
   *        the contained object name
   */
  public ContainsAssetConstruct(String name, int type, String fileName) {
    super(name);
    _type = type;
    _name = fileName;
  }

  /**
   * Always returns false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator (unused)
   * @return false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    return false;
  }

  private int _type;
  private String _name;
}
