/*
 * Tests whether the current entry is a directory holding at least one entry that satisfies the
 * wrapped construct, stopping at the first match.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.DirectoryConstruct;
import arc.file.matching.DirectoryIterator;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;

public class ContainsConstruct extends DirectoryConstruct
{
  private Construct _cc;
  
  public ContainsConstruct(String name, Construct construct)
  {
    super(name);
    
    _cc = construct;
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    if (file.isDirectory())
    {
      DirectoryIterator dit = new DirectoryIterator(file);
      while (dit.hasNext())
      {
        // The inner construct gets the directory iterator at its current position, so each entry
        // is tested once before next() advances.
        if (_cc.matches(compiler, dit))
          return true;
        
        dit.next(); // Move on to the next directory entry
      }
    }
    
    return false; // Not a directory or no entry matched
  }
}
