package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.util.List;

/**
 * This a grouping construct that returns whether some of the objects the
 * construct contains return true.
 * 
 *
 */
public class ConstructOr extends Construct
{
  private List<Construct> _cs;
  
  /**
   * This method creates the construct that is used to group other 
   * constructs and ensures some of them return <code>true</code>.
   * 
   * @param name is the name of the construct
   * @param constructs are the constructs part of the group 
   */
  public ConstructOr(String name, List<Construct> constructs)
  {
    super(name);
    
    _cs = constructs;
  }
  
  /**
   * Evaluation stops at the first child that matches, so later children are never called; an empty
   * list never matches.
   */
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    for (int i = 0; i < _cs.size(); i++)
    {
      Construct c = _cs.get(i);
      if (c.matches(compiler, fit))
        return true;
    }

    return false;
  }
  
  /**
   * A group always reports a single-file match, whatever its children report.
   */
  public boolean multiFileMatch() { return false; }
}
