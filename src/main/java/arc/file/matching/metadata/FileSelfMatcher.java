/*
 * Treats the source file itself as its only metadata file. getMatches returns a list holding it
 * when it exists and is non-empty, and null otherwise, without searching any folder; the target
 * depth is always set to 0.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;

import java.io.File;
import java.util.List;

public class FileSelfMatcher extends FileMatcherAbstract {

  public FileSelfMatcher(boolean knownType, NonXmlFileMetadata nonXmlFileMetadata) {        
    this(0, knownType, nonXmlFileMetadata);
  }
    
  public FileSelfMatcher(int depth, boolean knownType, NonXmlFileMetadata nonXmlFileMetadata) {
    super(knownType);
    setTargetFolderDepth(0);
    setNonXmlFileMetadata(nonXmlFileMetadata);
  }
    
  public List<File> getMatches(File file, File folder) throws Throwable {
    resetMatches();
    if (file.exists() && file.length() > 0) {
      addMatch(file);
    }
    return matches();
  }
    
  public boolean matches(File file, File sourceFile) throws Throwable {
    if (file != null) {
      return file.equals(sourceFile);            
    }
    return false;
  }
  
}
