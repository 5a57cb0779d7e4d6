package arc.export.matching.constructs;

import arc.export.matching.Construct;
import arc.export.matching.ObjectRefCompiler;
import arc.export.matching.ObjectRefIterator;
import arc.export.object.ContentRef;
import arc.export.object.ObjectRef;
import arc.mime.MimeType;
import arc.mime.NamedMimeType;
import arc.utils.StringUtil;

/**
 * Matches the current object by the store that holds its content. The MIME type filter applies
 * only to archive stores.
 */
public class AssetContentStoreConstruct extends Construct {
  public static final int TYPE_DATABASE = 1;
  public static final int TYPE_FILE_SYSTEM = 2;
  public static final int TYPE_ARCHIVE = 3;
  public static final int TYPE_DMF = 4;
  public static final int TYPE_S3 = 5;
  public static final int TYPE_ANY = 6;
  
  public AssetContentStoreConstruct(String name, int type, String mtype) {
    super(name);
    _type = type;
    // An empty or null MIME type means any archive type is accepted.
    _mtype = (StringUtil.isEmptyOrNull(mtype)) ? null : new NamedMimeType(mtype);
  }

  /**
   * Return true if the peek object on the stack has content in the required store, otherwise false.
   * 
   * @param compiler
   *        the object ref compiler
   * @param iterator
   *        the asset iterator
   * @return true if matched, otherwise false
   * @throws Throwable
   *         an unexpected error
   */
  public boolean matches(ObjectRefCompiler compiler, ObjectRefIterator iterator) throws Throwable {
    ObjectRef ref = iterator.peek(0);
    ContentRef content = ref.content();
    if (content == null) {
      return false;
    }
    // TYPE_ANY only requires that the content exists.
    if (_type == TYPE_ANY) {
      return true; // Has content
    }
    if (_type == TYPE_DATABASE) {
      if (content.databaseStore() == true) {
        return true;
      }
    } else if (_type == TYPE_FILE_SYSTEM) {
      if (content.fsStore() == true) {
        return true;
      }
    } else if (_type == TYPE_ARCHIVE) {
      if (content.archiveStore() == true) {
        // A type is given and differs from the store's type, so the archive is rejected.
        if ((_mtype != null) && (_mtype.equals(content.storeMimeType()) == false)) {
          return false;
        }
        return true;
      }
    } else if (_type == TYPE_DMF) {
      if (content.dmfStore() == true) {
        return true;
      }
    } else if (_type == TYPE_S3) {
      if (content.s3Store() == true) {
        return true;
      }
    }
    // An unknown type code never matches.
    return false;
  }

  private int _type;
  private MimeType _mtype;
}
