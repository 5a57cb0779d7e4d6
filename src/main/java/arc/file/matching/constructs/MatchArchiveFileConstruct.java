/*
 * Accepts the current entry when it is a regular file and one of the extensions taken from its
 * name has an archive factory registered for it.
 */
package arc.file.matching.constructs;

import arc.archive.ArchiveFactory;
import arc.archive.ArchiveRegistry;
import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.utils.CollectionUtil;
import arc.utils.FileUtil;

import java.io.File;
import java.util.List;

public class MatchArchiveFileConstruct extends Construct
{
  public MatchArchiveFileConstruct(String name)
  {
    super(name);
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    
    // Directories, missing paths and a null entry all fall through to false.
    if ((file != null) && (file.isFile()))
    {
      // We only care about non-directory files
      List<String> exts = FileUtil.extensions(file.getName()); 
      if ( CollectionUtil.isEmpty(exts))
        return false;
      
      ArchiveFactory af;
      // One extension with a registered factory is enough.
      for (String ext : exts)
      {
        af = ArchiveRegistry.factoryForExtension(ext);
        if (af != null)
          return true;
      }
    }
    return false;
  }
}
