package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.SingleFileIterator;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This construct is used to switch input to a given profile.  
 * 
 *
 */
public class SwitchToProfileConstruct extends Construct
{
  private List<Construct> _constructs;
  private String _profile;
  
  /**
   * This method creates the construct that is is used to group other 
   * constructs and ensures they all return <code>true</code> and switch
   * the input to a given profile.
   * 
   * @param name is the name of the construct
   * @param constructs are the constructs part of the group 
   * @param profile is the name of the profile to switch to
   */
  public SwitchToProfileConstruct(String name, List<Construct> constructs, String profile)
  {
    super(name);
    
    _constructs = constructs;
    _profile = profile;
  }
  
  /**
   * This method is used to set the constructs that will determine if the
   * profile switch is to occue or not.
   * 
   * @param c is the construct that determines if the profile switch is to
   * occur or not
   */
  public void setMatchConstruct(Construct c)
  {
    // This replaces the whole construct list, dropping any constructs given to the constructor.
    _constructs = new Vector<Construct>(1);
    _constructs.add(c);
  }
  
  /**
   * Only the head file is tested, each construct alone, and every construct must match; an empty
   * list always matches.
   */
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    for (int i = 0; i < _constructs.size(); i++)
    {
      Construct cc = _constructs.get(i);
      if ( !cc.matches(compiler, new SingleFileIterator(file))) 
        return false;
    }

    return true;
  }

  /**
   * The profile is switched before the same input is processed again, so matching in the new
   * profile applies to files not yet consumed.
   */
  public boolean process(FileSystemCompiler compiler, FileIterator fit, Consumer consumer, 
                         boolean abortOnLocalError, boolean abortOnRemoteError)
      throws Throwable
  {
    // Switch to new profile
    compiler.switchToProfile(_profile);
    
    // Re-process the input within this new profile
    return compiler.process(fit, consumer,
                            abortOnLocalError, abortOnRemoteError, true);
  }
}
