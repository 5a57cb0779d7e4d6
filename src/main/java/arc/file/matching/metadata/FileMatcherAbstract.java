/*
 * Shared search logic for metadata file matchers. getMatches resolves an optional start path
 * against the source file, then walks that folder and its subfolders down to a configured depth.
 * It collects every non-empty regular file for which the subclass's matches returns true. The
 * match list and the current depth are kept on the instance and change during a search, and the
 * list is reset at the start of each getMatches.
 */
package arc.file.matching.metadata;

import arc.file.matching.metadata.interfaces.FileMatcher;
import arc.file.matching.metadata.interfaces.NonXmlFileMetadata;
import arc.utils.FileUtil;
import arc.utils.Path;
import arc.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FileMatcherAbstract implements FileMatcher {
    
  /**
   * Captures a leading drive prefix such as "c:/" or a host prefix such as "//server/", so it can
   * be set aside while the rest of the path is compressed.
   */
  public static final Pattern SPECIAL_PATH_PATTERN = Pattern.compile("^([a-z]{1,2}:/|//[^/]+/).*", Pattern.CASE_INSENSITIVE);
  public static final String SEPERATOR_TOKEN = "/";
  public static final String SELF_TOKEN = ".";
  public static final String PARENT_TOKEN = "..";
    
  private int _depth;
  private String _startPath;
  /**
   * Incremented before and decremented after each recursive descent, so it returns to its starting
   * value when a search ends.
   */
  private int _currentDepth;
  /**
   * Stays null until the first match is added, so getMatches returns null rather than an empty
   * list when nothing matched.
   */
  private List<File> _matches;
  private boolean _knownType;
  private boolean _debugging = false;
  private NonXmlFileMetadata _nonXmlFileMetadata;
    
  public FileMatcherAbstract(boolean knownType) {
    _knownType = knownType;
    _nonXmlFileMetadata = null;
    _startPath = null;
    resetMatches();
  }
  
  public NonXmlFileMetadata nonXmlFileMetadata() {
    return _nonXmlFileMetadata;
  }
    
  public void setNonXmlFileMetadata(NonXmlFileMetadata value) {
    _nonXmlFileMetadata = value;
  }
    
  public void enableDebugging() {
    _debugging = true;
  }

  public boolean debugging() {
    return _debugging;
  }

  protected String startPath() {
    return _startPath;
  }
    
  protected void setStartPath(String path) {
    _startPath = path;
  }

  protected int targetFolderDepth() {
    return _depth;
  }

  protected void setTargetFolderDepth(int depth) {
    _depth = depth;
  }
    
  protected void resetFolderDepth() {
    _currentDepth = 0;
  }
    
  protected int currentFolderDepth() {
    return _currentDepth;
  }
    
  protected void incrementFolderDepth() {
    _currentDepth++;
  }
    
  protected void decrementFolderDepth() {
    _currentDepth--;
  }
    
    
  protected List<File> matches() {
    return _matches;
  }

  protected void addMatch(File file) {
    if (_matches == null) {
      _matches = new ArrayList<File>();
    }
    _matches.add(file);
  }
    
  protected void resetMatches() {
    _matches = null;
  }
    
    
  public boolean knownType() {
    return _knownType;
  }
    
  public abstract boolean matches(File file, File sourceFile) throws Throwable;

  public List<File> getMatches(File file, File folder) throws Throwable {
    resetMatches();
    folder = processStartPath(file, folder, startPath());
    searchFolder(file, folder);
    return matches();
  }
    
  /**
   * An empty start path, "." or "./" keeps the given folder. An absolute start path is used as is,
   * and a relative one is appended to the source file's own path and compressed with the self and
   * parent tokens.
   */
  private File processStartPath(File file, File folder, String startPath) throws Throwable {
    if (StringUtil.isEmptyOrNull(startPath) || startPath.equalsIgnoreCase(".") || startPath.equalsIgnoreCase("./")) {
      return folder;
    }
    String prefix = null;
    String filePath = FileUtil.convertToUnixPath(file);
    Matcher m = SPECIAL_PATH_PATTERN.matcher(filePath);
    if (m.matches()) {
      prefix = m.group(1);
    }
    String resultPath = null;

    if (startPath.startsWith(SEPERATOR_TOKEN)) {
      resultPath = startPath;
    } else {
      if (!StringUtil.isEmptyOrNull(prefix)) {
        // The prefix is swapped for a leading separator before compression and restored afterwards
        // without its trailing slash.
        filePath = SEPERATOR_TOKEN + filePath.substring(prefix.length());
      }
      String combinedPath = filePath + SEPERATOR_TOKEN + startPath;

      resultPath = Path.compress(combinedPath, SEPERATOR_TOKEN, SELF_TOKEN, PARENT_TOKEN);
    }

    // This also applies to absolute start paths: with source prefix "c:/", start path "/meta"
    // becomes "c:/meta".
    if (!StringUtil.isEmptyOrNull(prefix)) {
      resultPath = prefix.substring(0, prefix.length() - 1) + resultPath;
    }
    File startFolder = new File(resultPath);
    return startFolder;
  }
    
  protected void searchFolder(File file, File folder) throws Throwable {
    if (debugging()) {
      log("Searching Folder: " + FileUtil.convertToUnixPath(folder));
    }
    // This check only logs; execution continues to the depth step below.
    if (!folder.isDirectory() || !folder.exists()) {
      if (debugging()) {
        log("\tError: Unable to process path. " + (folder.exists() ? "Not a directory" : "Directory doesn't exist."));
      }
    }
    if (folder.isDirectory() && folder.exists()) {
      for (File f : FileUtil.listFiles(folder)) {
        if (f.isFile()) {
          if (debugging()) {
            log("\tTesting File: " + f.getName());
          }
          if (f.length() == 0) {
            if (debugging()) {
              log("\t\t* Zero length metadat file. Skipping");
            }
          } else if (matches(f, file)) {
            addMatch(f);

            if (debugging()) {
              log("\t\t* Match Found");
            }
          }
        }
      }
    }
    // Target depth 0 searches only the starting folder, and depth 1 adds its direct subfolders.
    if (currentFolderDepth() < targetFolderDepth()) {
      for (File f : FileUtil.listFiles(folder)) {
        if (f.isDirectory()) {
          incrementFolderDepth();
          searchFolder(file, f);
          decrementFolderDepth();
        }
      }
    }
  }
    
  protected void log (String value) {
    System.out.println(value);
  }
}
