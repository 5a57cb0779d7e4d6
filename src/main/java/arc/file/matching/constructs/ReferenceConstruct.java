package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

/**
 * This 'construct' simply contains a reference to another construct and 
 * delegates all calls to this other construct.
 *
 */
public class ReferenceConstruct extends Construct
{
  private String _name;
  private Construct _c;
  
  /**
   * This method is used to create a construct whose only purpose is to
   * delegate all calls to another construct.
   * 
   * @param name is the name of this construct
   * @param constructName is the name of the other construct this instance will
   * delegate all calls to
   */
  public ReferenceConstruct(String name, String constructName)
  {
  	super(name);
  	
  	_name = constructName;
    _c = null; // Lazy init
  }
  
  /**
   * The target is looked up by name on first use and then cached, and the method is synchronized
   * so the lookup runs only once.
   */
  private synchronized Construct construct(FileSystemCompiler compiler)
    throws Throwable
  {
    if ( _c == null)
    {
      _c = compiler.construct(_name);
    }
    
    return _c;
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    return construct(compiler).matches(compiler, fit);
  }
  
  public boolean process(FileSystemCompiler compiler, FileIterator fit, Consumer consumer, 
                         boolean abortOnLocalError, boolean abortOnRemoteError)
      throws Throwable
  {
    return construct(compiler).process(compiler, fit, consumer, abortOnLocalError, abortOnRemoteError);
  }
}
