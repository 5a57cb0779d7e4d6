/*
 * Accepts the current entry only when it is an existing regular file; directories and missing
 * paths give false.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

public class MatchFileConstruct extends Construct
{
  public MatchFileConstruct(String name)
  {
    super(name);
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    if (fit.peek(0).isFile()) return true;
    return false;
  }
}
