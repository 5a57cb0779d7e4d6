package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ObjectRef;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;

import java.util.List;
import java.util.Vector;

/**
 * Matches when the object's MIME type equals any type in the list. It compares either the content
 * type or the metadata type.
 */
public class AssetTypeConstruct extends Construct {

  /**
   * Create a new MIME type Construct instance.
   * 
   * @param type
   *        the MIME type
   */
  public AssetTypeConstruct(String name, String type, boolean compareContentType) {
    super(name);
    _compareContentType = compareContentType;
    _types = new Vector<MimeType>(1);
    _types.add(new NamedMimeType(type));
  }

  /**
   * Each string becomes its own MIME type. An empty list creates a construct that never matches.
   */
  public AssetTypeConstruct(String name, List<String> types, boolean compareContentType) {
    super(name);
    _compareContentType = compareContentType;
    _types = new Vector<MimeType>(types.size());
    for (int i = 0; i < types.size(); i++) {
      String type = types.get(i);
      _types.add(new NamedMimeType(type));
    }
  }

  /**
   * Return true if the peek object on the stack has the same MIME type as one in the list, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler (unused)
   * @param iterator
   *        the asset iterator
   * @return true if the MIME type matches, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  @Override
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    ObjectRef asset = iterator.peek(0);
    if (asset == null) {
      return false;
    }
    // With the content flag set, objects without content have no type and fall through to false
    // below.
    MimeType mimeType = _compareContentType ? asset.contentType() : asset.type();
    if (mimeType == null) {
      return false;
    }
    for (int i = 0; i < _types.size(); i++) {
      if (mimeType.equals(_types.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The MIME types to compare against the asset.
   */
  private List<MimeType> _types;

  /**
   * True if the construct is to compare against the asset's content MIME type, otherwise it's to compare against the meta-data MIME type.
   */
  private boolean _compareContentType;
}
