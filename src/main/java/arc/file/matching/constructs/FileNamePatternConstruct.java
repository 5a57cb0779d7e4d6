/*
 * Accepts the current entry when the whole of its name matches a regular expression, then
 * optionally requires it to be a regular file or a directory.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNamePatternConstruct extends Construct
{
  public static final int TYPE_FILE = 1;
  public static final int TYPE_DIRECTORY = 2;
  public static final int TYPE_ANY = 3;
  
  private int _type;
  private String _pattern;
  private boolean _ignoreCase;
  
  public FileNamePatternConstruct(String name, int type, String pattern)
  {
    super(name);
    
    _type = type;
    _pattern = pattern;
    _ignoreCase = false;
  }
  
  public void setIgnoreCase(boolean ignore) { _ignoreCase = ignore; }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    String fname = file.getName();
    
    // The pattern is compiled on every call, so a change made by setIgnoreCase applies to the next
    // match and a malformed pattern only fails here.
    Pattern p = null;
    if (_ignoreCase)
      p = Pattern.compile(_pattern, Pattern.CASE_INSENSITIVE);
    else
      p = Pattern.compile(_pattern);
    
    Matcher m = p.matcher(fname);
    // matches() needs the whole name: "log" rejects "app.log" while ".*\.log" accepts it.
    if (m.matches())
    {
      if (_type == TYPE_FILE)
      {
        if (file.isFile())
          return true;
      }
      else if (_type == TYPE_DIRECTORY)
      {
        if (file.isDirectory())
          return true;
      }
      else
      {
        return true;
      }
    }
    
    return false;
  }
}
