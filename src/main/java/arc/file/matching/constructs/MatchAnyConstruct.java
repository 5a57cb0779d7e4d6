/*
 * Accepts every input, returning true without reading the iterator or the compiler, even when the
 * iterator is empty.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

public class MatchAnyConstruct extends Construct
{
  public MatchAnyConstruct(String name)
  {
    super(name);
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator input) throws Throwable
  {
    return true;
  }
}
