/*
 * Accepts the current entry only when it exists and is a directory.
 */
package arc.file.matching.constructs;

import arc.file.matching.DirectoryConstruct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class MatchDirectoryConstruct extends DirectoryConstruct
{
  public MatchDirectoryConstruct(String name)
  {
    super(name);
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File node = fit.peek(0);
    // A null entry yields false instead of throwing.
    if ((node != null) && node.isDirectory()) return true;
    return false;
  }
}
