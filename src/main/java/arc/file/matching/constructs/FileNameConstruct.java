/*
 * Accepts the current entry when its name equals the configured name exactly, then optionally
 * requires it to be a regular file or a directory.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class FileNameConstruct extends Construct
{
  public static final int TYPE_FILE = 1;
  public static final int TYPE_DIRECTORY = 2;
  public static final int TYPE_ANY = 3;
  
  private int _type;
  private String _name;
  private boolean _ignoreCase;
  
  public FileNameConstruct(String name, int type, String fileName)
  {
    super(name);
    
    _type = type;
    _name = fileName;
    _ignoreCase = false;
  }
  
  /**
   * Case-sensitive by default; this setting is read on each call to matches, so it can be changed
   * after construction.
   */
  public void setIgnoreCase(boolean ignore) { _ignoreCase = ignore; }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit)
      throws Throwable
  {
    File file = fit.peek(0);
    String fname = file.getName();
    
    if (_ignoreCase)
    {
      if (!_name.equalsIgnoreCase(fname))
        return false;
    }
    else
    {
      if (!_name.equals(fname))
        return false;
    }
    
    if (_type == TYPE_FILE)
    {
      if (file.isFile())
        return true;
    }
    else if (_type == TYPE_DIRECTORY)
    {
      if (file.isDirectory())
        return true;
    }
    else
    {
      // Any type value besides TYPE_FILE and TYPE_DIRECTORY accepts once the name matches.
      return true;
    }
    
    return false;
  }
}
