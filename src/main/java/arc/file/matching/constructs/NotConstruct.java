package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

/**
 * This construct is used to negate the value of the construct it contains.
 * 
 * 
 */
public class NotConstruct extends Construct
{
  private Construct _construct;
  
  /**
   * This method creates a construct that is the negation of the 
   * construct passed in as an argument.
   * 
   * @param name is the name of the construct
   * @param c is the actual operator that this negation is based on
   */
  public NotConstruct(String name, Construct c)
  {
    super(name);
    
    _construct = c;
  }
  
  /**
   * This method creates an unnamed construct that is the negation of the
   * construct passed in as an argument.
   * 
   * @param c is the actual operator that this negation is based on
   */
  public NotConstruct(Construct c)
  {
    super(null);
    
    _construct = c;
  }
  
  /**
   * The inner construct's result is inverted, so any file it rejects, including directories,
   * matches.
   */
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    if ( _construct.matches(compiler, fit) )
      return false;
    
    return true;
  }

  /**
   * Processing goes straight to the inner construct, so the negation affects only matching.
   */
  public boolean process(FileSystemCompiler compiler, FileIterator fit, Consumer consumer, 
                         boolean abortOnLocalError, boolean abortOnRemoteError)
      throws Throwable
  {
    // Don't really care much that this was negated as everything
    // is gathered before hand
    return _construct.process(compiler, fit, consumer, abortOnLocalError, abortOnRemoteError);
  }
}
