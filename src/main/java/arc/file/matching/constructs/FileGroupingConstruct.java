package arc.file.matching.constructs;

import arc.file.matching.Attributes;
import arc.file.matching.Construct;
import arc.file.matching.Consumer;
import arc.file.matching.FileIterator;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.SingleFileIterator;
import arc.utils.FileUtil;
import arc.utils.ListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This construct is used to group files together.  The type of grouping depends
 * on the parameters that are set on the construct.  The file can be grouped automatically
 * by name or separately.  The group has to match the given list of constructs.
 * 
 *
 */
public class FileGroupingConstruct extends Construct
{
  /**
   * Constructs flagged mandatory are counted once here; matching succeeds when that many distinct
   * mandatory ones have been hit.
   */
  private List<Construct> _constructs;
  private int _nbMandatory;
  private boolean _named = true;
  private boolean _caseSensitive = true;
  private Pattern _groupPattern;
  private String _staticName;
  
  /**
   * This method creates a FileGroupingConstruct with the specified parameters.  This
   * type of construct only works when there is a tree as input for the matching.
   * 
   * @param name is the name of the construct
   * @param constructs are the actual operations run during matching
   */
  public FileGroupingConstruct(String name, List<Construct> constructs)
  {
    this(name, constructs, true, true, null, null);
  }
  
  /**
   * This method creates a FileGroupingConstruct with the specified parameters.  This
   * type of construct works with a set of files as input for the matching.
   * 
   * @param name is the name of the construct
   * @param constructs are the actual operations run during matching
   * @param named is a flag indicating if the files are grouped base on their names
   */
  public FileGroupingConstruct(String name, List<Construct> constructs, boolean named)
  {
    this(name, constructs, named, true, null, null);
  }
    
  /**
   * This method creates a FileGroupingConstruct with the specified parameters.  This
   * type of construct works with a set of files as input for the matching.
   * 
   * @param name is the name of the construct
   * @param constructs are the actual operations run during matching
   * @param named is a flag indicating if the files are grouped base on their names
   * @param caseSensitive is a flag indicating if case is importatnt when comparing names if such a comparativ is done
   * @param pattern can be used to group by some part of the filename only
   * @param staticName if not null is used as the name of the group
   */
  public FileGroupingConstruct(String name, List<Construct> constructs, boolean named, boolean caseSensitive,
                               String pattern, String staticName)
  {
    super(name);
    _constructs = constructs;
    _nbMandatory = numberOfMandatory(constructs);
    _named = named;
    _caseSensitive = caseSensitive;

    if (pattern != null)
    {
      if (caseSensitive)
      {
        _groupPattern = Pattern.compile(pattern);
      }
      else
      {
        _groupPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      }
    }
    _staticName = staticName;
  }
  
  public boolean archive()
  {
    return true;
  }
  
  private static int numberOfMandatory(List<Construct> constructs)
  {
    int nb = 0;
    for (int i = 0; i < constructs.size(); i++)
    {
      Construct c = constructs.get(i);
      if ( c.mandatory())
        nb++;
    }
    return nb;
  }
  
  /**
   * The name is cut at the first dot, so "scan.001.dcm" groups under "scan".
   */
  private String nameOnly(File file)
  {
    String s = file.getName();
    int idx = s.indexOf('.');
    if ( idx == -1)
      return s;
    return s.substring(0, idx);
  }
  
  /**
   * Files are scanned from the head; hasProcessed entries are skipped, and the scan stops at the
   * first name that differs from the group name.
   */
  public boolean matches(FileSystemCompiler compiler, FileIterator fit) throws Throwable
  {
    BitSet bs = null;
    
    // Some group files only ?
    String name = null;
    
    int nbMandatory = 0;
    int idx = 0;
    boolean matching = true;
    File f = null;
    boolean skipFile;
    while (matching)
    {
      f = fit.peek(idx);
      if ( f == null)
        break;
      
      if ( fit.hasProcessed(f)) 
      {
        // This file should be ignored
        idx++;
        continue;
      }
      skipFile = false; // Reset for each file
      
      if (_named)
      {
        String fname = null;
        if (_groupPattern != null)
        {
          Matcher matcher = _groupPattern.matcher(f.getName());
          if (matcher.matches())
          {
            // The first capture group is the group key if the pattern has one, otherwise the whole
            // name is.
            fname = (matcher.groupCount() >= 1) ? matcher.group(1) : matcher.group(0);
          }
          else
          {
            // We need to keep looking
            skipFile = true;
          }
        }
        else
        {
          fname = nameOnly(f);
        }

        if (name != null)
        {
          // No need to worry about default locale too much as the input is a technical
          // name from the machine
          if ( _caseSensitive)
          {
            if ( !name.equals(fname))
              break;
          }
          else
          {
            if (!name.equalsIgnoreCase(fname))
              break;
          }
        }
        else
        {
          name = fname;
        }
      }
      
      if (!skipFile)
      {
        // Use the list of matches
        boolean found = false;
        for (int i = 0; i < _constructs.size(); i++)
        {
          Construct cc = _constructs.get(i);
          // Each file is tested alone, and only the first construct it satisfies is credited; the
          // bit set keeps repeats from counting twice.
          if (cc.matches(compiler, new SingleFileIterator(f)))
          {
            if (bs == null) 
              bs = new BitSet(_constructs.size());
            
            if (!bs.get(i))
            {
              bs.set(i);
              if ( cc.mandatory()) nbMandatory++;
            }
            found = true;
            break;
          }
        }
        
        // This is used to limit the number of file we look in when the group
        // is identified by a regular expression.  If nothing is in the first
        // files then we can assume the group can be in the first position
        if (_named && _groupPattern != null)
        {
          // With a pattern, a first file that matches no construct ends the search at once.
          if (!found && idx == 0)
            break;
        }
      }
      
      /**
       * Found enough matches to match
       */
      if ( nbMandatory == _nbMandatory)
        break; 
      
      idx++;
    }
    
    // At least one file must match some construct, even when no construct is mandatory.
    if ( bs == null)
      return false;
    
    if ( nbMandatory < _nbMandatory)
      return false;
    
    return true;
  }
  
  public boolean process(FileSystemCompiler compiler, FileIterator fit, Consumer consumer, 
                         boolean abortOnLocalError, boolean abortOnRemoteError)
      throws Throwable
  {
    List<File> files = new ArrayList<File>(_constructs.size());
    String name = null;
    boolean skipFile;
    int idx = 0;

    // The first file is consumed with next() and the following ones are reached by peek; matching
    // files are marked processed so later scans skip them.
    for (File file = fit.next(); file != null; file = fit.peek(idx++))
    {
      if (fit.hasProcessed(file))
      {
        // This file should be ignored
        continue;
      }
      skipFile = false; // Reset for each file

      if (_named)
      {
        String fname = null;
        if (_groupPattern != null)
        {
          Matcher matcher = _groupPattern.matcher(file.getName());
          if (matcher.matches())
          {
            fname = (matcher.groupCount() >= 1) ? matcher.group(1) : matcher.group(0);
          }
          else
          {
            // We need to keep looking
            skipFile = true;
          }
        }
        else
        {
          fname = nameOnly(file);
        }
        
        if (name != null)
        {
          if ( _caseSensitive)
          {
            if ( !name.equals(fname))
              break;
          }
          else
          {
            if (!name.equalsIgnoreCase(fname))
              break;
          }
        }
        else
        {
          name = fname;
        }
      }
      
      if (!skipFile)
      {
        // Now, make sure this is the proper file
        boolean found = false;
        for (int i = 0; i < _constructs.size(); i++)
        {
          Construct cc = _constructs.get(i);
          if (cc.matches(compiler, new SingleFileIterator(file)))
          {
            found = true;
            break;
          }
        }
        
        if ( found)
        {
          fit.processed(file);
          files.add(file);
        }
      }
    }
    
    if (consume())
    {
      String path = null;
      if (_staticName != null)
        path = FileUtil.convertToUnixPath(files.get(0).getParentFile()) + FileSystemCompiler.FILE_SEPARATOR + _staticName;
      else if (_named)
        path = FileUtil.convertToUnixPath(files.get(0).getParentFile()) + FileSystemCompiler.FILE_SEPARATOR + name;
      else
        path = FileUtil.convertToUnixPath(files.get(0).getParentFile());
      
      Attributes attrs = new Attributes();
      if (!ListUtil.isEmpty(files))
        setMetadataAttributes(this, files.get(0), attrs);
      
      compiler.consume(this, path, files, consumer, attrs, abortOnLocalError, abortOnRemoteError);
    }
    
    return true;
  }
}
