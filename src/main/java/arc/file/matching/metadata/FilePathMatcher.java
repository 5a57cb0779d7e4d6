/*
 * Matches files whose path, relative to the source file's folder (or to the source itself when it
 * is a directory), equals a configured path or fully matches a regular expression, optionally
 * ignoring case. Unlike the base getMatches, this version searches the given folder directly and
 * does not apply the start path.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.utils.FileUtil;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePathMatcher extends FileMatcherAbstract {

  private String _value;
  private boolean _regex, _caseSensitive;
  private String _sourcePath;
  /**
   * Compiled once in the constructor, and only in regex mode; otherwise it stays null.
   */
  Pattern _pattern = null;
    
  public FilePathMatcher(String path, boolean regex, boolean caseSensitive, boolean knownType) {
    this(path, regex, caseSensitive, 0, null, knownType, null);
  }
    
  public FilePathMatcher(String path, boolean regex, boolean caseSensitive, int depth, String startingPath, boolean knownType, NonXmlFileMetadata nonXmlFileMetadata) {        
    super(knownType);
    _value = path;
    _regex = regex;
    _caseSensitive = caseSensitive;
    _sourcePath = null;
    if (_regex){
      if (!_caseSensitive){
        _pattern = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
      } else {
        _pattern = Pattern.compile(path);
      }
    }
    setTargetFolderDepth(depth);
    setStartPath(startingPath);
    setNonXmlFileMetadata(nonXmlFileMetadata);
  }
    
  public List<File> getMatches(File file, File folder) throws Throwable {
    if (file.isDirectory()) {
      _sourcePath = FileUtil.convertToUnixPath(file);
    } else {
      // For a file the "/name" part is removed, so "/data/a/img.tif" gives "/data/a".
      _sourcePath = FileUtil.convertToUnixPath(file).replace("/"+file.getName(), "");
    }
    resetMatches();
    searchFolder(file, folder);
    return matches();
  }
      
  public boolean matches(File file, File sourceFile) throws Throwable {
    if (file != null) {
      // The source path is removed by plain text replacement, so "/data/a/meta/img.xml" becomes
      // "/meta/img.xml" and configured values must include that leading slash.
      String relativePath = FileUtil.convertToUnixPath(file).replace(_sourcePath, "");
      if (_regex) {
        if (debugging()) {
          log("\t\tComparing: '" + relativePath + "' to '" + _pattern + "'" + (_caseSensitive ? "(Case Sensitive)" : ""));
        }
        Matcher matcher = _pattern.matcher(relativePath);
        return matcher.matches();
      } else {
        if (debugging()) {
          log("\t\tComparing: '" + relativePath + "' to '" + _value + "'" + (_caseSensitive ? "(Case Sensitive)" : ""));
        }
        if (_caseSensitive) {
          return _value.equals(relativePath);
        } else {
          return _value.equalsIgnoreCase(relativePath);                    
        }
      }
    } 
    else {
      return false;
    }
  }
}
