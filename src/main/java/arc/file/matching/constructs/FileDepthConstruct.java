/*
 * Compares the depth the compiler reports for the current entry against a fixed depth, using one
 * of five comparison codes.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class FileDepthConstruct extends Construct
{
  public static final int EQ = 1;
  public static final int GT = 2;
  public static final int GTE = 3;
  public static final int LT = 4;
  public static final int LTE = 5;
  
  private int _depth;
  private int _match;
  
  public FileDepthConstruct(String name, int depth, int match)
  {
    super(name);
    
    _depth = depth;
    _match = match;
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    int depth = compiler.depth(file);
    
    // For example, with _match GT and _depth 1, an entry at depth 2 passes and one at depth 1
    // fails.
    switch(_match)
    {
      case EQ:
      {
        return depth == _depth;
      }
      case GT:
      {
        return depth > _depth;
      }
      case GTE:
      {
        return depth >= _depth;
      }
      case LT:
      {
        return depth < _depth;
      }
      case LTE:
      {
        return depth <= _depth;
      }
    }
    
    // Reached only when _match holds none of the five codes, so such a construct matches nothing.
    return false;
  }
}
