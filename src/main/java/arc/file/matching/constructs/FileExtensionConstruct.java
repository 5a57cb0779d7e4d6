/*
 * Accepts an entry whose name ends with any of the configured suffixes, comparing without case
 * unless case sensitivity was requested.
 */
package arc.file.matching.constructs;

import arc.file.matching.Construct;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class FileExtensionConstruct extends Construct
{
  private List<String> _exts;
  
  private boolean _caseSensitive = false;
  
  public FileExtensionConstruct(String name, String ext, boolean literal, boolean caseSensitive)
  {
    super(name);
    
    _caseSensitive = caseSensitive;
    _exts = new Vector<String>(1);
    // Unless literal, a dot is prepended: "txt" becomes ".txt", matching "a.txt" but not "atxt"; a
    // literal "txt" matches both.
    _exts.add(((literal) ? "" : ".") +  ext);
  }
  
  public FileExtensionConstruct(String name, List<String> exts, boolean literal, boolean caseSensitive)
  {
    super(name);
    
    _caseSensitive = caseSensitive;
    _exts = new Vector<String>(exts.size());
    for (int i = 0; i < exts.size(); i++)
    {
      String ext = exts.get(i);
      _exts.add(((literal) ? "" : ".") +  ext);
    }
  }
  
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    File file = fit.peek(0);
    String fname = file.getName();
    // Both the name and each suffix are lowercased at match time, so suffixes may be stored in any
    // case.
    if (!_caseSensitive)
      fname = fname.toLowerCase();
    
    for (int i = 0; i < _exts.size(); i++)
    {
      String ext = _exts.get(i);
      if ( !_caseSensitive)
        ext = ext.toLowerCase();
      if ( fname.endsWith(ext))
        return true;
    }
    
    // An empty suffix list matches nothing.
    return false;
  }
}
