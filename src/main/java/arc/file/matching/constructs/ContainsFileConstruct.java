/*
 * Checks whether the current entry is a directory containing a child with the configured name,
 * optionally requiring that child to be a regular file or a directory.
 */
package arc.file.matching.constructs;

import arc.file.matching.DirectoryConstruct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.utils.FileUtil;

import java.io.File;

public class ContainsFileConstruct extends DirectoryConstruct
{
  public static final int TYPE_FILE = 1;
  public static final int TYPE_DIRECTORY = 2;
  public static final int TYPE_ANY = 3;
  
  private int _type;
  private String _name;
  
  public ContainsFileConstruct(String name, int type, String fileName)
  {
    super(name);
    
    _type = type;
    _name = fileName;
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    if (file.isDirectory())
    {
      File cf = new File(file, _name);
      if (FileUtil.exists(cf))
      {
        if (_type == TYPE_FILE)
        {
          if (cf.isFile())
            return true;
        }
        else if (_type == TYPE_DIRECTORY)
        {
          if (cf.isDirectory())
            return true;
        }
        else
        {
          // Any type value other than TYPE_FILE or TYPE_DIRECTORY, including TYPE_ANY, accepts the
          // child as soon as it exists.
          return true;
        }
      }
    }
    
    // Also reached when the child exists but has the wrong type.
    return false;
  }
}
