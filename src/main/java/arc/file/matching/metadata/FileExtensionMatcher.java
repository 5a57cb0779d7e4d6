/*
 * Matches a candidate file whose name equals the source file's base name followed by a configured
 * extension, for example finding "scan.xml" as metadata for "scan.tif". The folder walk, depth and
 * start-path handling come from the base class, which calls matches for each non-empty file it
 * visits.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;

import java.io.File;

public class FileExtensionMatcher extends FileMatcherAbstract {

  private String _value;
  private boolean _literal, _caseSensitive;

  public FileExtensionMatcher(String extension, boolean literal, boolean caseSensitive, boolean knownType) {
    this(extension, literal, caseSensitive, 0, null, knownType, null);
  }
    
  public FileExtensionMatcher(String extension, boolean literal, boolean caseSensitive, int depth, String startingPath, boolean knownType, NonXmlFileMetadata nonXmlFileMetadata) {
    super(knownType);
    _value = extension;
    _literal = literal;
    _caseSensitive = caseSensitive;
    setTargetFolderDepth(depth);
    setStartPath(startingPath);
    setNonXmlFileMetadata(nonXmlFileMetadata);
  }
    
  public boolean matches(File file, File sourceFile) throws Throwable {
    if (file != null) {
      if (debugging()) {
        System.out.println(String.format("Extension ('%s'): '%s' testing '%s'.", _value, sourceFile.getName(), file.getAbsolutePath()));
      }
            
      String extensionPrefix = nameWithoutExtension(sourceFile.getName());
      // The configured extension is lower-cased before comparison, so in case-sensitive mode an
      // extension given as "XML" only matches names ending in ".xml".
      String newExtension = _value.toLowerCase();
      // Unless literal, a missing leading dot is added: "xml" with source "scan.tif" gives
      // "scan.xml", while literal "_meta.xml" gives "scan_meta.xml".
      if ((!_literal) && (!newExtension.startsWith("."))) {
        newExtension = "." + newExtension;
      }
      String filenameToMatch = extensionPrefix + newExtension;

      if (_caseSensitive) {
        if (file.getName().equals(filenameToMatch)) {
          if (debugging()) {
            System.out.println("  Matched (case-sensitive)");
          }
          return true;
        }
      } else if (file.getName().equalsIgnoreCase(filenameToMatch)) {
        if (debugging()) {
          System.out.println("  Matched (case-insensitive)");
        }
        return true;                    
      }
    }
    return false;
  }
    
    
  private String nameWithoutExtension(String name) {
    if (name == null) {
      return null;
    }
    int idx = name.lastIndexOf('.');
    // A dot at index 0, as in ".profile", is treated as part of the name rather than an extension,
    // so the whole name is kept.
    if (idx <= 0) {
      return name;
    } else {
      return name.substring(0, idx);
    }        
  }
    
}
